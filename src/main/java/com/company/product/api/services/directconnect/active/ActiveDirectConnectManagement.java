package com.company.product.api.services.directconnect.active;

import com.company.product.api.services.directconnect.active.dto.ActiveDirectConnectPayloadRequestDto;

import java.io.File;

/**
 * The console's handling of active direct connect: transporters behind a firewall that dial in to the server.
 */
public interface ActiveDirectConnectManagement {

    /**
     * Builds the installer of an active direct connect transporter preset with the server's address, port and
     * certificate fingerprint; returns the id to download it by, or null when it could not be built.
     */
    String prepareDownload(ActiveDirectConnectPayloadRequestDto requestDto, boolean isWindowsOs) throws ActiveDirectConnectException;

    /**
     * The installer prepared under that id.
     */
    File download(String installerFilePath) throws ActiveDirectConnectException;

    /**
     * Restarts the listener the transporters dial in to.
     */
    void restart() throws ActiveDirectConnectException;
}
