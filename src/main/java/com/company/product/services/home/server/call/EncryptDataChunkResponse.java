package com.company.product.services.home.server.call;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Data encrypted for the maker's servers, and the key (Base64) it was encrypted with.
 */
@Data
@AllArgsConstructor
public class EncryptDataChunkResponse {

    private byte[] encryptedData;
    private String encryptionKey;
}
