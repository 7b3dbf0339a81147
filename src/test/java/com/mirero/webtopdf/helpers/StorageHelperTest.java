/*
 * Checks the file handling behind exports: how a title becomes a PDF name, how clashing names get
 * a numeric suffix on copy, rename and move, how a URI is copied into app storage, and what counts
 * as a blank name.
 */
package com.mirero.webtopdf.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.ui.dialogs.EditTextDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class StorageHelperTest extends AppTestCase {

    @Test
    public void contentFileNamesAreCutCleanedAndMarked() {
        // Characters such as /, : and ? become spaces; passing true adds a plus before the
        // extension.
        assertEquals("a b c d.pdf", StorageHelper.getContentFileName("a/b:c?d", false));
        assertEquals("Title+.pdf", StorageHelper.getContentFileName("Title", true));
        // Names are cut to 50 characters before ".pdf" is added: 80 x's give 50.
        assertEquals("x".repeat(50) + ".pdf", StorageHelper.getContentFileName("x".repeat(80), false));
        assertEquals("done.pdf", StorageHelper.getContentFileName("done.pdf", false));
        assertTrue(StorageHelper.getContentFileName(null, false).startsWith("Web_to_PDF_"));
    }

    @Test
    public void duplicateNamesGetATimeSuffixOnCopyRenameAndMove() throws Exception {
        File temp = new File(StorageHelper.getExportTempContentFolder(RuntimeEnvironment.getApplication()), "page.pdf");
        Files.writeString(temp.toPath(), "%PDF");
        File first = StorageHelper.copyFromInternalToExternal(temp, "page.pdf");
        File second = StorageHelper.copyFromInternalToExternal(temp, "page.pdf");
        assertEquals("page.pdf", first.getName());
        // A second copy under the same name gets an underscore and digits instead of overwriting
        // the first.
        assertTrue(second.getName().matches("page_\\d+\\.pdf"));

        StorageHelper.renameContentFile(second, "other");
        assertTrue(new File(first.getParentFile(), "other.pdf").exists());
        // Renaming back to "page" while page.pdf exists keeps the first file and gives the renamed
        // one a suffix, so two names match.
        StorageHelper.renameContentFile(new File(first.getParentFile(), "other.pdf"), "page");
        assertTrue(first.exists());
        assertEquals(2, first.getParentFile().list((dir, name) -> name.matches("page(_\\d+)?\\.pdf")).length);

        File folder = StorageHelper.createFolder(first.getParentFile(), "sub");
        Files.writeString(new File(folder, "page.pdf").toPath(), "%PDF");
        // The folder already holds a page.pdf, so the moved file lands beside it under another
        // name and neither is lost.
        StorageHelper.moveToFolder(first, folder);
        assertFalse(first.exists());
        assertEquals(2, folder.list().length);
        assertNotEquals(0, new File(folder, "page.pdf").length());
    }

    @Test
    public void copyUriToInternalCopiesOrGivesNull() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page");
        Files.writeString(source.toPath(), "MIME-Version: 1.0");
        File copy = StorageHelper.copyUriToInternal(RuntimeEnvironment.getApplication(), Uri.fromFile(source), "multipart/related");
        assertTrue(copy.getName().matches("imported_\\d+\\.mht"));
        assertEquals("MIME-Version: 1.0", Files.readString(copy.toPath()));
        // A source that can't be opened gives null rather than an exception.
        assertNull(StorageHelper.copyUriToInternal(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(source.getParent(), "missing.mht")), null));
    }

    @Test
    public void blankNamesAreOnlySpaces() {
        // Only spaces count as blank; any letter among them makes the name non-blank.
        assertTrue(EditTextDialog.isEmpty("   "));
        assertTrue(EditTextDialog.isEmpty(""));
        assertFalse(EditTextDialog.isEmpty(" a "));
    }
}
