package com.norletor.enw.kapp.testing;

import static org.junit.Assert.assertEquals;

import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.Message;
import com.norletor.enw.kapp.board.service.util.InputStreamMessageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/** The lines the debug toolbar writes into a new lobby entry, read back as the protocol reads them. */
@RunWith(RobolectricTestRunner.class)
public class KappStrokeCreatorTest {
    @Test
    public void lineStepsStayInLinePathRangeAndAddUpToTheLine() throws Exception {
        Method writeLine = KappStrokeCreator.class.getDeclaredMethod("writeKappFormatLine",
                OutputStream.class, int.class, int.class, int.class, int.class, int.class);
        writeLine.setAccessible(true);
        // A point, a step of exactly 2048 (one past the 12-bit range) and a long line.
        int[][] lines = {{700, 300, 700, 300}, {0, 4000, 2048, 1952}, {0, 0, 14329, 8190}};
        for (int[] line : lines) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeLine.invoke(null, out, 0xFF000000, line[0], line[1], line[2], line[3]);
            InputStreamMessageReader reader = new InputStreamMessageReader(new ByteArrayInputStream(out.toByteArray()));
            int dx = 0;
            int dy = 0;
            while (!reader.isEmpty()) {
                Message message = reader.pull();
                if (message instanceof LinePath) {
                    dx += ((LinePath) message).dx();
                    dy += ((LinePath) message).dy();
                }
            }
            assertEquals(line[2] - line[0], dx);
            assertEquals(line[3] - line[1], dy);
        }
    }
}
