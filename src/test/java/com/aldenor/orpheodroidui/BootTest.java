package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;

import org.junit.Test;

public class BootTest extends AppTest {
    @Test
    public void bootDownloadsTheApplicationAndOpensTheLanguages() {
        Intent next = boot();
        assertEquals(LanguagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", TourMLManager.getInstance().getCurrentApplication().getId());
    }
}
