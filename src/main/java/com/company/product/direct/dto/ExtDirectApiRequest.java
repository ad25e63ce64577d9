package com.company.product.direct.dto;

import com.google.gson.JsonElement;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One Ext Direct remoting call: {"action":"SettingsManagement","method":"get","data":[...],
 * "type":"rpc","tid":1}. A page of the console adds its session id ("sid"); a command line or
 * other client names itself in "clientName".
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ExtDirectApiRequest {

    public static final String TYPE_RPC = "rpc";

    private String action;
    private String method;
    /** The arguments: a JSON array (or null for none). */
    private JsonElement data;
    private String type = TYPE_RPC;
    private Long tid;
    private String sid;
    private String clientName;
    /** True for a form post with files (the response is then wrapped for the upload iframe). */
    private boolean upload;
}
