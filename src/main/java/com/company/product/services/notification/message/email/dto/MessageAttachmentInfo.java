package com.company.product.services.notification.message.email.dto;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file to attach to a mail: the file, the name the recipient sees (the file's own name when
 * empty) and whether the file is deleted once the mail has been sent.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class MessageAttachmentInfo {

    private File file;
    private String displayName;
    private boolean deleteWhenDone;
}
