/*
 * Base for Exchange item-recovery services: it defines where the PowerShell helper scripts and
 * DLLs are read from and where they are placed on the target host. It also turns a script's
 * response into a typed result or an error. Each instance builds two lists of RecoveryScript: the
 * four cleanup scripts, and a common list holding the two DLLs followed by those same script
 * objects. Subclasses call processResponse after running a script; any non-zero response code
 * becomes a CommonException whose message carries the script's message and its warnings.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.data.ScriptResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractExchangeService extends RtsItemRecoveryService {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("WindowsAgentService")
    protected AgentService windowsAgentService;


    public static final String RESOURCE_FOLDER = "scripting/olr/exchange/";


    public static final String EXCHANGE_FOLDER_NAME = "product_exchange";

    /**
     * Resolves to "c:/product_exchange/".
     */
    public static final String SCRIPT_FOLDER = String.format("c:/%s/", EXCHANGE_FOLDER_NAME);

    /**
     * String.format only replaces %s here, so the "{0}" placeholder survives unchanged for a later
     * substitution of the host.
     */
    public static final String SMB_FOLDER = String.format("smb://{0}/C$/%s/", EXCHANGE_FOLDER_NAME);

    public static final String PSRUNNER_BAT = "psrunner.bat";
    public static final String COMMAND_LINE_EXCECUTOR_PSM1 = "command-line-executor.psm1";
    public static final String INVOKE_COMMEND_LINE_JOB_EXCECUTOR_PSM1 = "invoke-command-line-job-executor.psm1";
    public static final String EXCHANGE_SERVICE_PSM1 = "exchange-service.psm1";

    public static final String EXCHANGE_DLL = "Exchange.dll";
    public static final String MICROSOFT_EXCHANGE_WEBSERVICES_DLL = "Microsoft.Exchange.WebServices.dll";

    /**
     * Field initializers run in declaration order, so both lists exist before the instance
     * initializer below merges them.
     */
    protected final List<RecoveryScript> clearTempRecoveringDataScripts = getClearTempRecoveringDataScripts();

    protected final List<RecoveryScript> commonScripts = getCommonScripts();

    private static final String MSG_EXPORT_EXCHANGE_CERTIFICATES_TEXT_AND_LINK = "MSG_EXPORT_EXCHANGE_CERTIFICATES_TEXT_AND_LINK";

    {
        // After this, commonScripts holds the two DLLs followed by the four cleanup scripts, and
        // both lists share the same RecoveryScript objects.
        commonScripts.addAll(clearTempRecoveringDataScripts);
    }

    private List<RecoveryScript> getClearTempRecoveringDataScripts() {
        List<RecoveryScript> scripts = new ArrayList<>();
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + PSRUNNER_BAT));
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + EXCHANGE_SERVICE_PSM1));
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + COMMAND_LINE_EXCECUTOR_PSM1));
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + INVOKE_COMMEND_LINE_JOB_EXCECUTOR_PSM1));
        return scripts;
    }


    private List<RecoveryScript> getCommonScripts() {
        List<RecoveryScript> scripts = new ArrayList<>();
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + MICROSOFT_EXCHANGE_WEBSERVICES_DLL));
        scripts.add(RecoveryScript.create(RESOURCE_FOLDER + EXCHANGE_DLL));
        return scripts;
    }

    /**
     * Used only for its check: a non-zero code still throws, and a successful parsed result is
     * discarded.
     */
    protected void processResponse(ExecuteScriptResponse response) {
        processResponse(response, Object.class);
    }

    protected <T> ScriptResponse<T> processResponse(ExecuteScriptResponse response, Class<T> type) {

        ScriptResponse<T> result = response.parseResponse(type);
        switch (result.getCode()) {
            case 0:
                break;
            default:
                // The marker in the script's message is replaced with localized certificate-export
                // text and rendered before the exception message is built, so the thrown error
                // carries the rendered text.
                if (result.getMessage().contains(MSG_EXPORT_EXCHANGE_CERTIFICATES_TEXT_AND_LINK)) {
                    result.setMessage(EventRenderingUtils.renderEventText(result.getMessage().replace(MSG_EXPORT_EXCHANGE_CERTIFICATES_TEXT_AND_LINK, Lang.get("services.rts.exchange.recovery.error.msg.export.certificates.text")), null, false));
                }
                throw new CommonException(ExceptionCode.DEFAULT_POWER_SHELL, getResponseErrorMessage(result));
        }

        return result;
    }

    /**
     * Wraps the script message in the general Exchange error text and collapses repeated trailing
     * dots. Warnings are then appended in brackets, so ["w1","w2"] adds "[w1;w2]".
     */
    private <T> String getResponseErrorMessage(final ScriptResponse<T> result) {
        String message = StringUtils.removeDuplicatedEndingDots(Lang.get("services.rts.exchange.general.error", result.getMessage()));
        if (!result.getWarnings().isEmpty()) {
            message += "[" + String.join(";", result.getWarnings()) + "]";
        }
        return message;
    }
}
