/*
 * Calls the localization services inside the program through beans that ProgramInside fetches;
 * export and restore run inside ProgramInside.system. The main test creates two modules in locale
 * "de" and writes German source into one of them. It exports only that module into its backup zip,
 * deletes both modules' files, runs the restore, and checks that only the backed-up module comes
 * back with its parsed texts. It also covers parsing of the built-in English files, exporting the
 * default module, and refusing a module name that leaves its folder. The second test checks that a
 * module marked not editable survives a delete.
 */
package com.company.product.services.util.expert.localization.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.expert.localization.core.operation.AbstractLocalizationFileContentOperation;
import com.company.product.services.util.expert.localization.core.operation.ExportLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.core.operation.ManageLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.core.operation.RestoreLocalizationFilesFromBackupOperation;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * The built-in message files in place from the start; a custom localization module exported as a bundle
 * (metadata and its message files as text) into its backup; its files lost and restored from the backup at the next
 * check, the restored bundle parsing to the module's own texts; a module without a backup stays as it is, a module
 * name leaving its folder is refused; a module marked not editable is not removed.
 */
class ExpertLocalizationJobTest {

    /**
     * JavaScript localization source with a nested object, a trailing comma and a value built by
     * concatenating two literals. The asserts below expect parsing to give dotted keys such as
     * "login.title" and to join the literals into "Ja oder nein".
     */
    private static final String GERMAN = "Ext.ns('Locale');\nExt.apply(Lang, {\n  \"login\": {\"title\": \"Anmelden\", \"button\": \"Los\",},\n"
            + "  \"common\": \"Ja\" + \" oder nein\"\n});";

    @Test
    void exportsModuleAndRestoresLostFilesFromItsBackup() throws Exception {
        ExpertLocalizationMetadataService metadata = ProgramInside.bean(ExpertLocalizationMetadataService.class);
        ExpertLocalizationFileService files = ProgramInside.bean(ExpertLocalizationFileService.class);
        // Keys and values come back as parallel lists, so a value is looked up at the index of its
        // key.
        for (String path : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            // the console's built-in English files, written from the program's message texts at its start
            AbstractLocalizationFileContentOperation.JavascriptFileContent english = AbstractLocalizationFileContentOperation
                    .parseJavascriptLocalization(Files.readString(ExpertLocalizationFileService.constructDefaultLocalizationFile(path).toPath()));
            assertEquals("Host", english.getValues().get(english.getKeys().indexOf("common.host")));
        }
        // Both modules get files, but only id is exported into a backup; lonely has none.
        String id = "m83" + System.nanoTime();
        String lonely = id + "x";
        for (String module : List.of(id, lonely)) {
            // Each module is given metadata and then its files, which makes two files per module,
            // as the later size checks expect.
            metadata.saveLocalizationModuleMetadata(new LocalizationModuleMetadata().setIdentifier(module).setLocale("de").setName(module));
            files.createLocalizationModuleFiles(module, "de");
        }
        // Only the /resources/locale file of the module gets the German text; the other file keeps
        // what createLocalizationModuleFiles wrote.
        File own = ExpertLocalizationFileService.constructLocalizationFile(id, "de", "/resources/locale");
        Files.writeString(own.toPath(), GERMAN);

        // The export writes into the backup location the hive service chose for this module, which
        // is where the later restore looks.
        File backup = ProgramInside.bean(ExpertLocalizationHiveService.class).createLocalizationBundleBackupFile(id);
        ExportLocalizationModuleOperation export = ProgramInside.bean(ExportLocalizationModuleOperation.class);
        ProgramInside.system(() -> export.run(id, backup));
        try (ZipFile zip = new ZipFile(backup)) {
            List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).toList();
            assertTrue(names.contains(id + "/" + ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT), names.toString());
            // Both message files of the module appear in the zip as .txt entries ending in
            // messages_de_<id>.txt.
            assertEquals(2, names.stream().filter(n -> n.endsWith("messages_de_" + id + ".txt")).count(), names.toString());
        }
        // the default module is exported with metadata made on the fly
        File defaults = ProgramInside.system(() -> export.run(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER, null));
        // Entries of the default module sit under a "default/" folder in the zip.
        try (ZipFile zip = new ZipFile(defaults)) {
            assertTrue(zip.getEntry("default/" + ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT) != null);
        }

        List<File> lost = files.listLocalizationFiles(id);
        assertEquals(2, lost.size());
        lost.forEach(File::delete);
        files.listLocalizationFiles(lonely).forEach(File::delete);
        // The restore runs inside ProgramInside.system; the lambda returns null to act as a
        // value-returning call.
        ProgramInside.system(() -> {
            ProgramInside.bean(RestoreLocalizationFilesFromBackupOperation.class).run();
            return null;
        });
        assertEquals(2, files.listLocalizationFiles(id).size());
        AbstractLocalizationFileContentOperation.JavascriptFileContent content =
                AbstractLocalizationFileContentOperation.parseJavascriptLocalization(Files.readString(own.toPath()));
        // Parsing the restored file gives the keys in the order they appear in the source.
        assertEquals(List.of("login.title", "login.button", "common"), content.getKeys());
        assertEquals(List.of("Anmelden", "Los", "Ja oder nein"), content.getValues());
        // blank lines after the closing statement
        assertEquals(content.getValues(), AbstractLocalizationFileContentOperation.parseJavascriptLocalization(GERMAN + "\n\n").getValues());
        // The lonely module's files were also deleted, but with no backup the restore leaves it
        // with none.
        assertTrue(files.listLocalizationFiles(lonely).isEmpty(), "no backup, nothing restored");

        // A name starting with "../" points outside the modules' folder and the export throws
        // before any target file is given.
        assertThrows(ExpertLocalizationServiceException.class, () -> export.run("../" + id, null));
        files.deleteLocalizationFiles(id, "de");
        files.deleteLocalizationFiles(lonely, "de");
        // The test expects that deleting the module's only locale files also drops its metadata.
        assertFalse(metadata.exists(id));
    }

    @Test
    void moduleMarkedNotEditableIsNeitherChangedNorDeleted() throws Exception {
        ExpertLocalizationMetadataService metadata = ProgramInside.bean(ExpertLocalizationMetadataService.class);
        ExpertLocalizationFileService files = ProgramInside.bean(ExpertLocalizationFileService.class);
        String id = "m63" + System.nanoTime();
        // The module is created with setCanEdit(false), which is what the delete below must
        // respect.
        metadata.saveLocalizationModuleMetadata(new LocalizationModuleMetadata().setIdentifier(id).setLocale("de").setName(id).setCanEdit(false));
        files.createLocalizationModuleFiles(id, "de");
        ManageLocalizationModuleOperation manage = ProgramInside.bean(ManageLocalizationModuleOperation.class);
        // The delete is refused with an exception, and the two checks after it confirm that the
        // metadata and both files are still there.
        assertThrows(ExpertLocalizationServiceException.class, () -> manage.delete(id));
        assertTrue(metadata.exists(id));
        assertEquals(2, files.listLocalizationFiles(id).size());
        // Cleanup calls the file service directly instead of the operation that refused the
        // delete.
        files.deleteLocalizationFiles(id, "de");
    }
}
