/*
 * Names the disks chosen for mounting together with a malware-detection setting; the setters chain
 * by returning this.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

public class DiskMountRequestDto {
    private String[] selectedDisks;
    private MalwareDetectionDto malwareDetectionDto;

    public String[] getSelectedDisks() {
        return selectedDisks;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show through
     * getSelectedDisks.
     */
    public DiskMountRequestDto setSelectedDisks(String[] selectedDisks) {
        this.selectedDisks = selectedDisks;
        return this;
    }

    public MalwareDetectionDto getMalwareDetectionDto() {
        return malwareDetectionDto;
    }

    public DiskMountRequestDto setMalwareDetectionDto(final MalwareDetectionDto malwareDetectionDto) {
        this.malwareDetectionDto = malwareDetectionDto;
        return this;
    }
}
