/*
 * Manages short-lived image-editing sessions for product branding and writes the finished branding
 * into settings. A caller opens a session, which is kept in the ephemeral store under "BRANDING"
 * with a timeout, and attaches uploaded images to numbered buckets; each upload is scaled to fit
 * its slot, saved as PNG in the temp folder and recorded in the shared ImageSessionState under its
 * lock. applyBranding then takes the session's five images, moves them into userdata/branding,
 * stores their paths in settings and deletes the files they replace. An AtomicInteger caps open
 * sessions at five and is reduced on explicit close, on apply and on timeout. License events for
 * the master tenant reset all branding to defaults when the license does not allow it.
 */
package com.company.product.services.branding.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.call.AttachImageToSessionRequest;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.core.model.ImageAttribute;
import com.company.product.services.branding.core.model.ImageSessionState;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LicenseLoadedEvent;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.Utils;
import com.company.product.utils.image.GifReader;
import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.experimental.ImprovedMultistepRescaleOp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BrandingService implements TenantLifecycleAware {

    /**
     * Chooses the bounding box used when an attached image is scaled; TYPE_BG images are kept at
     * their original size.
     */
    public enum RESIZE_TYPE {
        TYPE_BG,
        TYPE_LOGO,
        TYPE_FOOTER,
        TYPE_TENANT,
        TYPE_ICON
    }

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private BrandingServiceDefaults brandingServiceDefaults;

    /**
     * Number of live sessions across all users; creation refuses to push it above 5.
     */
    private final AtomicInteger sessionCount = new AtomicInteger(0);

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Registers this instance's @EventListener methods, such as the license handlers, once, at
        // startup of the master tenant.
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
        }
    }

    public String createImageProcessingSession() throws BrandingServiceException {
        // Closes the current user's earlier sessions first, so that abandoned ones do not count
        // toward the limit.
        closeAbandonedSessions();
        // The count is raised before the check and lowered again on refusal: with 5 sessions open,
        // a sixth call raises it to 6, sees 6 > 5, drops it back to 5 and throws.
        if (sessionCount.incrementAndGet() > 5) {
            sessionCount.decrementAndGet();
            throw new BrandingServiceException(Lang.get("services.branding.session.limit.reached"));
        }

        try {
            String sessionUuid = UUID.randomUUID().toString();
            ImageSessionState sessionState = new ImageSessionState(sessionUuid);
            // The same value is passed to the store as the session timeout and written to the log.
            int timeout = 1;
            alerter.l7info("services.branding.session.created", new Object[]{sessionUuid, timeout});
            // When the stored entry times out, the callback runs the same cleanup as an explicit
            // close, lowering the count and deleting the session's images.
            ephemeralDataService.store("BRANDING", sessionUuid, sessionState, timeout,
                    input -> {
                        alerter.l7info("services.branding.session.timeout", new Object[]{sessionUuid, timeout});
                        doSessionCleanup(sessionState);
                    });
            return sessionUuid;
        } catch (Throwable t) {
            // Undoes the increment when storing the session fails, so a failed creation does not
            // use up a slot.
            sessionCount.decrementAndGet();
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Any failure here is logged and swallowed so that it never blocks creating a new session.
     */
    private void closeAbandonedSessions() {
        List<Object> sessions;
        try {
            Long userId = BasicAccountInfo.create().getUserId();
            // Without a user id there are no per-user sessions to look up, so nothing is closed.
            if (userId == null) {
                return;
            }
            sessions = ephemeralDataService.getAllForUser("BRANDING", userId);
        } catch (Throwable t) {
            alerter.l7warn("services.branding.session.cleanup.failed", new Object[]{Utils.getDescription(t)});
            return;
        }

        // Only ImageSessionState entries are closed; a failure on one session is logged and the
        // loop goes on to the next.
        for (Object storedObject : sessions) {
            if (storedObject instanceof ImageSessionState) {
                String sessionUuid = ((ImageSessionState) storedObject).getUuid();
                try {
                    closeImageProcessingSession(sessionUuid);
                } catch (Throwable t) {
                    alerter.l7warn("services.branding.session.close.failed", new Object[]{sessionUuid, Utils.getDescription(t)});
                }
            }
        }
    }

    /**
     * A null state means the session is unknown or already finished, and the call returns quietly.
     */
    public void closeImageProcessingSession(String sessionUuid) throws BrandingServiceException {
        try {
            ImageSessionState sessionState = (ImageSessionState) ephemeralDataService.reclaim("BRANDING", sessionUuid);
            if (sessionState == null) {
                return;
            }
            alerter.l7info("services.branding.session.close", new Object[]{sessionUuid});
            doSessionCleanup(sessionState);
        } catch (Throwable t) {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Unlike closing, this hands the image files to the caller instead of deleting them; the
     * caller becomes responsible for them. Returns null when the session does not exist.
     */
    public File[] getSessionImagesAndClose(String sessionUuid) throws BrandingServiceException {
        try {
            ImageSessionState sessionState = (ImageSessionState) ephemeralDataService.reclaim("BRANDING", sessionUuid);
            if (sessionState == null) {
                return null;
            }
            // The count is lowered and the state reset under the session lock, so no attach can
            // write into the state while its files are taken.
            synchronized (sessionState.getLOCK()) {
                sessionCount.decrementAndGet();
                File[] images = sessionState.getAllImages();
                sessionState.reset();
                return images;
            }
        } catch (Throwable t) {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Returns a copy made under the lock, so the caller sees a consistent snapshot and never holds
     * the live state.
     */
    public ImageSessionState getStateAndProlong(String sessionUuid) throws BrandingServiceException {
        try {
            ImageSessionState state = (ImageSessionState) ephemeralDataService.getAndProlong("BRANDING", sessionUuid);
            if (state == null) {
                return null;
            }
            synchronized (state.getLOCK()) {
                return new ImageSessionState(state);
            }
        } catch (Throwable t) {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Maps each key to the size, height and width of the file at its path; the first failure is
     * logged and stops the loop, so the returned map may hold only the entries read before it.
     */
    public Map<String, ImageAttribute> getImageProperties(Map<String, String> paths) {
        Map<String, ImageAttribute> map = new HashMap<>();
        try {
            for (String type : paths.keySet()) {
                File imageFile = new File(paths.get(type));
                BufferedImage sImage = readImageFromFile(imageFile);
                map.put(type, new ImageAttribute(Files.size(imageFile.toPath()), sImage.getHeight(), sImage.getWidth()));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return map;
    }

    /**
     * In async mode the work runs on the task executor under the current account, and its outcome
     * is reported through request.success or request.failure instead of being thrown; only
     * queueing errors reach the caller.
     */
    public void attachImageToSession(final AttachImageToSessionRequest request) throws BrandingServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(
                        Lang.get("services.branding.task.attach.image.name"),
                        BasicAccountInfo.create(),
                        factory -> {
                            try {
                                doAttachImageToSession(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                doAttachImageToSession(request);
            }
        } catch (Throwable t) {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Stores text and colour settings as alternating name and value arguments; image paths are not
     * set here but in applyBranding.
     */
    public void saveBrandingConfiguration(BrandingInfo brandingInfo) throws BrandingServiceException {
        try {
            settingsService.setValues(
                    "branding.product.title", brandingInfo.getProductTitle(),
                    "branding.company.title", brandingInfo.getCompanyTitle(),
                    "branding.website.url", brandingInfo.getWebsiteUrl(),
                    "branding.contact.email", brandingInfo.getContactEmail(),
                    "branding.support.email", brandingInfo.getSupportEmail(),
                    "branding.contact.phone", brandingInfo.getContactPhone(),
                    "branding.header.footer.color", brandingInfo.getHeaderFooterColor(),
                    "branding.header.footer.opacity", brandingInfo.getHeaderFooterOpacity(),
                    "branding.main.body.color", brandingInfo.getMainBodyColor(),
                    "branding.main.body.opacity", brandingInfo.getMainBodyOpacity(),
                    "branding.navigation.bg.color", brandingInfo.getNavBgColor(),
                    "branding.navigation.active.item.bg.color", brandingInfo.getNavActiveItemBgColor(),
                    "branding.navigation.active.item.color", brandingInfo.getNavActiveItemColor(),
                    "branding.navigation.active.accent.bg.color", brandingInfo.getNavActiveAccentBgColor(),
                    "branding.navigation.item.color", brandingInfo.getNavItemColor()
            );
            // Notify about change
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new BrandingChangedEvent());
        } catch (Throwable t) {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * The session is closed first; if it is missing or does not hold exactly five images, nothing
     * is applied.
     */
    public void applyBranding(String sessionUuid) throws BrandingServiceException {
        try {
            File[] images = getSessionImagesAndClose(sessionUuid);
            if (images == null || images.length != 5) {
                return;
            }
            // Collects alternating setting names and new paths, only for the images that were
            // actually moved.
            List<String> values = new ArrayList<>(8);
            // Old paths are read before the update so that, afterwards, any file whose setting
            // changed can be deleted.
            List<String> oldFilePaths = settingsService.getValues(
                    "branding.bg.path",
                    "branding.logo.path",
                    "branding.footer.logo.path",
                    "branding.tenant.logo.path",
                    "branding.bookmark.icon.path"
            );
            // Array positions must match this order: background, logo, footer logo, tenant logo,
            // bookmark icon.
            moveImageFile(images[0], values, "branding.bg.path");
            moveImageFile(images[1], values, "branding.logo.path");
            moveImageFile(images[2], values, "branding.footer.logo.path");
            moveImageFile(images[3], values, "branding.tenant.logo.path");
            moveImageFile(images[4], values, "branding.bookmark.icon.path");
            settingsService.setValues(
                    values.toArray(new String[0])
            );
            List<String> currentFilePaths = settingsService.getValues(
                    "branding.bg.path",
                    "branding.logo.path",
                    "branding.footer.logo.path",
                    "branding.tenant.logo.path",
                    "branding.bookmark.icon.path"
            );
            // Deletes only files whose setting now points elsewhere; a bucket that was skipped
            // keeps its path and file. For example, if the logo went from userdata/branding/a.png
            // to a new UUID name, a.png is deleted.
            for (int i = 0; i < oldFilePaths.size(); i++) {
                String oldPath = oldFilePaths.get(i);
                String currentPath = currentFilePaths.get(i);
                if (oldPath != null && !oldPath.equals(currentPath)) {
                    FileUtils.deleteQuietly(new File(oldPath));
                }
            }
        } catch (Throwable t) {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Only the final name component of the path is used, so files are served only from
     * userdata/branding: "x/y/logo.png" reads userdata/branding/logo.png.
     */
    public byte[] getImageByPath(String path) throws IOException {
        String fileName = FilenameUtils.getName(path);
        File targetFile = FileUtils.getFile("userdata", "branding", fileName);
        // A missing or unreadable file, or a directory, ends in an IOException instead of
        // returning data.
        if (targetFile.exists() && targetFile.canRead() && !targetFile.isDirectory()) {
            return FileUtils.readFileToByteArray(targetFile);
        }
        throw new IOException(Lang.get("services.branding.no.file"));
    }

    private void moveImageFile(File image, List<String> values, String settingName) throws IOException {
        // A null or unreadable image leaves that setting untouched, since no name and path pair is
        // added.
        if (image == null || !image.canRead()) {
            return;
        }
        // The file keeps its random UUID name from the session, so a new upload gets a path that
        // differs from the old one.
        File targetFile = FileUtils.getFile("userdata", "branding", image.getName());
        FileUtils.moveFile(image, targetFile);
        values.add(settingName);
        values.add(targetFile.getPath());
    }

    /**
     * Shared by explicit close and timeout: lowers the count, deletes every session image and
     * resets the state, all under the session lock.
     */
    private void doSessionCleanup(ImageSessionState sessionState) {
        synchronized (sessionState.getLOCK()) {
            sessionCount.decrementAndGet();
            for (File f : sessionState.getAllImages()) {
                FileUtils.deleteQuietly(f);
            }
            sessionState.reset();
        }
    }

    private void doAttachImageToSession(AttachImageToSessionRequest request) throws BrandingServiceException {
        ImageSessionState state = null;
        boolean acquired = false;
        try {
            // Fetching also extends the session's lifetime, so a long run of uploads keeps the
            // session alive.
            state = (ImageSessionState) ephemeralDataService.getAndProlong("BRANDING", request.getSessionUuid());
            if (state == null) {
                throw new MultitenancyServiceException(Lang.get("services.branding.no.session", new Object[]{request.getSessionUuid()}));
            }
            // Acts as a per-session busy flag: a second concurrent attach fails at once instead of
            // waiting, and the slow image work below runs outside the lock.
            synchronized (state.getLOCK()) {
                if (ImageSessionState.SESSION_STATE.PROCESSING_IMAGE.equals(state.getState())) {
                    throw new MultitenancyServiceException(Lang.get("services.branding.busy.processing"));
                }
                state.setState(ImageSessionState.SESSION_STATE.PROCESSING_IMAGE);
                // Marks that this call set PROCESSING_IMAGE, so the error handler resets the state
                // only for its own attach.
                acquired = true;
            }
            // The image already in this bucket is kept until the new one is stored, then deleted.
            File oldImage = state.getImage(request.getBucketIndex());
            File tempFile = request.getFile();
            BufferedImage sourceImage = readImageFromFile(tempFile);
            BufferedImage targetImage = null;
            int height = 0, width = 0;
            // The recorded size is that of the uploaded file, not of the PNG written later.
            long size = Files.size(tempFile.toPath());

            // Background images are stored unscaled and are not checked here; their recorded
            // height and width stay 0.
            if (RESIZE_TYPE.TYPE_BG.equals(request.getResizeType())) {
                targetImage = sourceImage;
            } else {
                if (sourceImage == null) {
                    throw new BrandingServiceException(Lang.get("services.branding.wrong.format"));
                }

                width = sourceImage.getWidth();
                height = sourceImage.getHeight();

                // Box width and height per type: tenant 120x95, logo 128x40, footer 170x20, any
                // other type (the icon) 16x16.
                int maxWidth = RESIZE_TYPE.TYPE_TENANT.equals(request.getResizeType()) ?
                                120 :
                                RESIZE_TYPE.TYPE_LOGO.equals(request.getResizeType()) ?
                                 128 :
                                 RESIZE_TYPE.TYPE_FOOTER.equals(request.getResizeType()) ?
                                 170 : 16;
                int maxHeight = RESIZE_TYPE.TYPE_TENANT.equals(request.getResizeType()) ?
                                95 :
                                RESIZE_TYPE.TYPE_LOGO.equals(request.getResizeType()) ?
                                40 :
                                RESIZE_TYPE.TYPE_FOOTER.equals(request.getResizeType()) ?
                                20 : 16;

                // Icons already between 3 and 16 pixels on both sides are stored unscaled.
                boolean keepOriginalImage = request.getResizeType().equals(RESIZE_TYPE.TYPE_ICON)
                        && width >= 3
                        && width <= 16
                        && height >= 3
                        && height <= 16;

                if (keepOriginalImage) {
                    targetImage = sourceImage;
                } else {
                    // Resize image
                    int targetWidth;
                    int targetHeight;
                    // Wide images take the full box width and, if then too tall, are limited by
                    // height instead: a 400x200 logo first becomes 128x64, then 80x40.
                    if (width > height) {
                        targetWidth = maxWidth;
                        targetHeight = (int) (targetWidth / ((float) width / height));
                        if (targetHeight > maxHeight) {
                            targetHeight = maxHeight;
                            targetWidth = (int) (targetHeight * ((float) width / height));
                        }
                    } else {
                        // Square and tall images take the full box height with proportional width:
                        // a 100x200 tenant image becomes 47x95, and a 32x32 icon becomes 16x16.
                        targetHeight = maxHeight;
                        targetWidth = (int) (targetHeight * ((float) width / height));
                    }

                    // Neither side may drop below 3 pixels, so a very thin image still gives a
                    // usable result.
                    targetWidth = Math.max(targetWidth, 3);
                    targetHeight = Math.max(targetHeight, 3);

                    // Multistep rescaling with a normal unsharpen mask is applied to the source
                    // image to produce the scaled copy.
                    ImprovedMultistepRescaleOp resampleOp = new ImprovedMultistepRescaleOp(targetWidth, targetHeight);
                    resampleOp.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.Normal);
                    targetImage = resampleOp.filter(sourceImage, null);
                }
            }

            // Every result is written as PNG under a new random name, so the upload's own name and
            // format are not kept.
            String targetFormat = "png";
            String targetFileName = UUID.randomUUID() + "." + targetFormat;

            File tempFolder = storageFolderService.getTempFolder();

            File imageFile = new File(tempFolder, targetFileName);
            ImageIO.write(targetImage, targetFormat, imageFile);
            // The uploaded temporary file is no longer needed once the PNG exists.
            FileUtils.deleteQuietly(tempFile);
            synchronized (state.getLOCK()) {
                // The new file, its path and attributes are stored, the last error cleared and the
                // session returned to INITIAL under the lock, so readers never see half an update.
                state.setImage(request.getBucketIndex(), imageFile)
                        .setImagePath(request.getBucketIndex(), imageFile.getPath())
                        .setImageAttribute(request.getBucketIndex(), size, height, width)
                        .setLastError(null)
                        .setState(ImageSessionState.SESSION_STATE.INITIAL);
            }
            FileUtils.deleteQuietly(oldImage);
        } catch (Throwable t) {
            // A failure after this call marked the session busy returns it to INITIAL and records
            // the error description, so later attaches are not blocked.
            if (state != null && acquired) {
                synchronized (state.getLOCK()) {
                    state.setState(ImageSessionState.SESSION_STATE.INITIAL)
                            .setLastError(Utils.getDescription(t));
                }
            }
            // Every failure, including one already of this type, is wrapped again before being
            // rethrown.
            throw new BrandingServiceException(t);
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // Only the master tenant's license decides branding; events for other tenants are ignored.
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        // When the license does not allow branding, all branding settings go back to defaults.
        if (!(licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, false))) {
            resetBrandingSettings();
        }
    }

    @EventListener
    private void onLicenseLoaded(LicenseLoadedEvent event) {
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        // Same check as for a newly installed license, applied when a license is loaded.
        if (!(licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, false))) {
            resetBrandingSettings();
        }
    }

    /**
     * Text fields are cleared, image paths point to default files and colours are "r,g,b" strings;
     * main body colour and opacity are not touched. Failures are logged, not thrown.
     */
    public void resetBrandingSettings() {
        try {
            settingsService.setValues(
                    "branding.product.title", null,
                    "branding.company.title", null,
                    "branding.website.url", null,
                    "branding.contact.email", null,
                    "branding.support.email", null,
                    "branding.contact.phone", null,
                    "branding.bg.path", "userdata/branding/background.jpg",
                    "branding.logo.path", "userdata/branding/logo.png",
                    "branding.footer.logo.path", "userdata/branding/footer-logo.png",
                    "branding.tenant.logo.path", "userdata/branding/tenant-logo.png",
                    "branding.bookmark.icon.path", "userdata/branding/favicon.png",
                    "branding.header.footer.color", "17,17,17",
                    "branding.header.footer.opacity", "0.4",
                    "branding.navigation.bg.color", "0,29,64",
                    "branding.navigation.active.item.bg.color", "57,51,102",
                    "branding.navigation.active.item.color", "255,255,255",
                    "branding.navigation.active.accent.bg.color", "0,114,250",
                    "branding.navigation.item.color", "99,132,169"
            );
            // The default image files are set up after the paths that point to them have been
            // stored.
            brandingServiceDefaults.initializeDefaultFiles();
            // Listeners are told about the change only after both settings and files are in place.
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new BrandingChangedEvent());
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * The format is taken from the stream content rather than the file name, and only the first
     * frame or image is returned; both streams are closed when reading ends.
     */
    private BufferedImage readImageFromFile(File sourceFile) throws IOException, BrandingServiceException {
        BufferedImage image;
        try (InputStream input = Files.newInputStream(sourceFile.toPath());
             ImageInputStream stream = ImageIO.createImageInputStream(input)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);

            // No reader means the content is not a known image format.
            if (!readers.hasNext()) {
                throw new BrandingServiceException(Lang.get("services.branding.cannot.find.image"));
            }

            ImageReader mainReader = readers.next();
            // For GIF the standard reader is disposed and GifReader reads the same stream instead.
            if ("gif".equalsIgnoreCase(mainReader.getFormatName())) {
                mainReader.dispose();
                GifReader reader = new GifReader(null);
                reader.setInput(stream);
                // Passing true makes the reader scan the whole stream to count frames; a GIF with
                // no frames is rejected.
                int numImages = reader.getNumImages(true);
                if (numImages > 0) {
                    image = reader.read(0);
                } else {
                    throw new BrandingServiceException(Lang.get("services.branding.cannot.find.gif.image"));
                }
            } else {
                mainReader.setInput(stream);
                image = mainReader.read(0);
            }
        }
        return image;
    }
}
