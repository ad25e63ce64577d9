/*
 * Bundles an agent session context, a list of volume names and a transporter flag into one request
 * with chainable Lombok accessors.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Setter
@Getter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class AssignLettersRequest {

    private AgentSessionContext contexts;
    private List<String> volumes;
    private Boolean useTransporter;

    /**
     * Lombok adds no other constructor, so all three values are given here; the primitive flag is
     * boxed, so it starts out non-null.
     */
    public AssignLettersRequest(AgentSessionContext contexts, List<String> volumes, boolean useTransporter) {
        this.contexts = contexts;
        this.volumes = volumes;
        this.useTransporter = useTransporter;
    }
}
