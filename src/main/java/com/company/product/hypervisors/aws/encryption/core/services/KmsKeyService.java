package com.company.product.hypervisors.aws.encryption.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.DecryptRequest;
import software.amazon.awssdk.services.kms.model.EncryptRequest;

/**
 * Protects backup encryption hashes with AWS KMS: encrypts them with a KMS key of an AWS account
 * and decrypts them again with the keys of the account that encrypted them.
 */
@Service
public class KmsKeyService {

    @Autowired
    private GenericResolver gr;

    /**
     * The stored key with this id; null for a null id or a key that is gone.
     */
    @Transactional(readOnly = true)
    public KmsKey get(@N Long id) {
        return id == null ? null : gr.get(KmsKey.class, id);
    }

    /**
     * Encrypts the text with the KMS key in the region's account. Returns the ciphertext (Base64)
     * and the id of the account, which decryptByKms needs to find the keys again.
     */
    @Transactional(readOnly = true)
    public Pair<String, String> encryptedByKms(Region region, String plainText, String kmsKeyId) {
        Region stored = gr.reattach(region);
        AwsDiscoveryItem di = stored.getDiscoveryItem();
        try (KmsClient kms = createClient(di, stored.getUuid())) {
            byte[] cipher = kms.encrypt(EncryptRequest.builder()
                    .keyId(kmsKeyId)
                    .plaintext(SdkBytes.fromString(plainText, StandardCharsets.UTF_8))
                    .build()).ciphertextBlob().asByteArray();
            return new ImmutablePair<>(Base64.getEncoder().encodeToString(cipher), di.getAccountId());
        }
    }

    /**
     * Decrypts a ciphertext (Base64) made by encryptedByKms, with the keys of an AWS account
     * discovery item of that account id. A refusal, or no such account, does not mark the caller's
     * transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String decryptByKms(String cipherText, String accountId, String regionId, String kmsKeyId) {
        List<AwsDiscoveryItem> items = gr.getMultipleByAttribute(AwsDiscoveryItem.class, null, "accountId", accountId);
        if (items.isEmpty()) {
            throw new IllegalStateException("no AWS account " + accountId + " to decrypt with KMS key " + kmsKeyId);
        }
        try (KmsClient kms = createClient(items.getFirst(), regionId)) {
            return kms.decrypt(DecryptRequest.builder()
                    .keyId(kmsKeyId)
                    .ciphertextBlob(SdkBytes.fromByteArray(Base64.getDecoder().decode(cipherText)))
                    .build()).plaintext().asString(StandardCharsets.UTF_8);
        }
    }

    private static KmsClient createClient(AwsDiscoveryItem di, String regionId) {
        // the JVM option aws.endpoint names the one endpoint the AWS clients call instead of AWS's (as AwsUtils does)
        String endpoint = System.getProperty("aws.endpoint");
        return (endpoint == null ? KmsClient.builder() : KmsClient.builder().endpointOverride(java.net.URI.create(endpoint)))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(di.getAccessKey(), di.getSecretAccessKey())))
                .region(software.amazon.awssdk.regions.Region.of(regionId))
                .build();
    }
}
