/*
 * Maps localization modules to JavaScript message files, one per entry of UI_LOCALIZATION_PATHS,
 * each in the relative folder tomcat/webapp/default plus that entry. The built-in module uses a
 * fixed file name per folder, while other modules use a name built from their locale and
 * identifier, with the locale read from their metadata through ExpertLocalizationMetadataService.
 * Module files are created by copying the built-in files or by writing an uploaded stream, renamed
 * when the locale changes, and deleted together with the module's metadata file.
 * writeDefaultLocalizationFiles generates the built-in files from the classpath message
 * properties, and copying from them needs those files in place.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.FileUtils;
import com.company.product.utils.StreamUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationFileService {

    @Autowired
    private ExpertLocalizationMetadataService expertLocalizationMetadataService;

    /**
     * Files missing on disk are skipped, so listLocalizationFiles returns only files that existed
     * when checked.
     */
    public void iterateExistingLocalizationFiles(String identifier, Consumer<File> fileConsumer) throws StorageFolderServiceException, IOException {
        iterateAllLocalizationFiles(identifier, file -> {
            if (file.exists()) {
                fileConsumer.accept(file);
            }
        });
    }

    public void iterateAllLocalizationFiles(String identifier, Consumer<File> fileConsumer) throws StorageFolderServiceException, IOException {
        // The built-in module takes its locale from a constant and its files from
        // constructDefaultLocalizationFile; any other identifier needs saved metadata, or
        // loadLocalizationModuleMetadata throws IOException before any file is passed on.
        boolean defaultModule = ExpertLocalizationUtils.isDefaultModule(identifier);
        String locale = defaultModule ? ExpertLocalizationConstants.DEFAULT_LOCALE
            : expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier).getLocale();
        for (String path : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            File file = defaultModule ? constructDefaultLocalizationFile(path) : constructLocalizationFile(identifier, locale, path);
            fileConsumer.accept(file);
        }
    }

    public List<File> listLocalizationFiles(String identifier) throws StorageFolderServiceException, IOException {
        List<File> files = new ArrayList<>();
        iterateExistingLocalizationFiles(identifier, files::add);
        return files;
    }

    public List<File> listDefaultLocalizationFiles() throws StorageFolderServiceException, IOException {
        return listLocalizationFiles(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER);
    }

    public void createLocalizationModuleFiles(String identifier, String locale) throws ExpertLocalizationServiceException {
        List<File> createdFiles = new ArrayList<>();
        try {
            for (String path : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
                File defaultFile = constructDefaultLocalizationFile(path);
                File file = constructLocalizationFile(identifier, locale, path);
                // Recording the target before copying lets the rollback below also remove a target
                // that the failing copy may have started.
                createdFiles.add(file);
                FileUtils.copyFileWithNio(defaultFile, file);
            }
        } catch (Throwable t) {
            FileUtils.deleteFiles(createdFiles);
            throw new ExpertLocalizationServiceException(t);
        }
    }

    public void renameLocalizationFiles(String identifier, String oldLocale, String newLocale) throws IOException {
        for (String path : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            File oldFile = constructLocalizationFile(identifier, oldLocale, path);
            File newFile = constructLocalizationFile(identifier, newLocale, path);
            // A folder without the old file is skipped; a failed renameTo throws IOException, and
            // files renamed before it keep the new locale.
            if (oldFile.exists() && !oldFile.renameTo(newFile)) {
                throw new IOException(Lang.get("services.expert.localization.cannot.rename", oldFile.getAbsolutePath()));
            }
        }
    }

    public void deleteLocalizationFiles(String identifier, String locale) throws StorageFolderServiceException {
        // Every path, the metadata file included, is built before anything is deleted, so an
        // identifier or locale yielding an invalid name throws IllegalArgumentException with
        // nothing removed.
        List<File> filesToDelete = new ArrayList<>();
        for (String path : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            File file = constructLocalizationFile(identifier, locale, path);
            filesToDelete.add(file);
        }
        File metadataFile = expertLocalizationMetadataService.constructMetadataFile(identifier);
        filesToDelete.add(metadataFile);
        FileUtils.deleteFiles(filesToDelete);
    }

    public File createLocalizationModuleFile(String identifier, String locale, String path, InputStream inputStream)
        throws ExpertLocalizationServiceException {
        try {
            String localPath = findValidLocalPath(path);
            // An upload whose path matches no known folder returns null without reading the
            // stream.
            if (localPath == null) {
                return null;
            }
            File file = constructLocalizationFile(identifier, locale, localPath);
            // Only the output stream is closed here; the input stream stays with the caller, and
            // an existing module file is truncated.
            try (OutputStream outputStream = Files.newOutputStream(file.toPath())) {
                StreamUtils.copyStream(inputStream, outputStream);
            }
            return file;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    public File cloneLocalizationFileFromDefault(String identifier, String locale, String path) throws ExpertLocalizationServiceException {
        try {
            String localPath = findValidLocalPath(path);
            if (localPath == null) {
                return null;
            }
            File defaultFile = constructDefaultLocalizationFile(localPath);
            File file = constructLocalizationFile(identifier, locale, localPath);
            FileUtils.copyFileWithNio(defaultFile, file);
            return file;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    // Normalizes separators and returns the first known UI localization path contained in the given path, or null
    public static String findValidLocalPath(String path) {
        String foundPath = null;
        // Backslashes become slashes before matching, so x\y and x/y match alike, and a//b becomes
        // a/b.
        path = path.replace("\\", "/");
        path = path.replace("//", "/");
        // Entries are tested in array order, and the first one contained anywhere in the path
        // wins.
        for (String item : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            if (path.contains(item)) {
                foundPath = item;
                break;
            }
        }
        return foundPath;
    }

    /**
     * The folder is relative to the working directory, and the name is
     * messages_{locale}_{identifier}.js, so locale de and identifier acme give
     * messages_de_acme.js.
     */
    public static File constructLocalizationFile(String identifier, String locale, String path) {
        return new File("tomcat/webapp/default" + path,
            requireSingleFileName(MessageFormat.format("messages_{0}_{1}.js", locale, identifier)));
    }

    private static String requireSingleFileName(String name) {
        // File.getName keeps only the last path component, so a name with a separator, such as
        // ../x.js becoming x.js, differs and is rejected; this keeps the file directly in its
        // folder.
        if (!name.equals(new File(name).getName())) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return name;
    }

    /**
     * Writes the built-in (English) message file of every UI localization folder from the program's
     * message texts: one entry per message key, in key order.
     */
    public static void writeDefaultLocalizationFiles() throws IOException {
        Properties messages = new Properties();
        try (InputStream in = ExpertLocalizationFileService.class.getClassLoader().getResourceAsStream("i18n/messages.properties")) {
            messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JsonObject texts = new JsonObject();
        // Properties has no order, so the TreeMap copy sorts the keys, and the generated file
        // comes out the same for the same texts.
        new TreeMap<>(messages).forEach((key, text) -> texts.addProperty((String) key, (String) text));
        // The script declares the Lang namespace and merges the pretty-printed JSON object of
        // texts into it with Ext.apply; every folder gets the same content.
        String content = "Ext.ns('Lang');\nExt.apply(Lang, " + new GsonBuilder().setPrettyPrinting().create().toJson(texts) + ");\n";
        for (String path : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            File file = constructDefaultLocalizationFile(path);
            // mkdirs creates any missing folders, and writeString writes UTF-8 and replaces an
            // existing file.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), content);
        }
    }

    public static File constructDefaultLocalizationFile(String path) {
        return new File("tomcat/webapp/default" + path, ExpertLocalizationConstants.LOCALIZATION_FILE_NAME_DEFAULT);
    }
}
