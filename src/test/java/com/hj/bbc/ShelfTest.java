package com.hj.bbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Test;

public class ShelfTest extends AppTest {

    @Test
    public void downloadUnpackAndDelete() {
        startShelf();
        assertEquals("Everyday", book(1).getBookTitleTextView().getText().toString());
        downloadBook(1);
        File folder = new File(ConstantData.DOWNLOAD_DIR + "bbc/res/Everyday");
        assertTrue(new File(folder, "01/audio.hjmp3").exists());
        book(1).getBookImageView().performLongClick();
        assertEquals(View.VISIBLE, book(1).findViewById(R.id.buttonDelete).getVisibility());
        book(1).findViewById(R.id.buttonDelete).performClick();
        waitFor(() -> status(1) == 0);
        assertFalse(folder.exists());
    }
}
