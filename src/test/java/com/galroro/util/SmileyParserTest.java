package com.galroro.util;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmileyParserTest {

    @Test
    public void smileyCodesInAChatTextBecomeImages() {
        Context ctx = RuntimeEnvironment.getApplication();
        SmileyParser parser = SmileyParser.getInstance();
        Spanned text = (Spanned) parser.addSmileySpans(ctx, "hi [007] and [999] [200]");
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals("[007]", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertNotNull(spans[0].getDrawable());
        assertEquals(2, parser.countSmiley("[007][200]"));
    }
}
