/*
 * Holds what a forward by e-mail of items of an open session needs: the session, the item paths,
 * the recipients and the mail's sender, subject and text.
 */
package com.company.product.api.services.recovery.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Forward of recovered items of an open session by e-mail.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class ForwardRequest {

    private String sessionUuid;
    private List<String> paths = new ArrayList<>();
    /**
     * Recipient lists start empty, not null; a setter swaps in the caller's list.
     */
    private List<String> to = new ArrayList<>();
    private List<String> cc = new ArrayList<>();
    private List<String> bcc = new ArrayList<>();
    private String from;
    private String subject;
    private String message;
}
