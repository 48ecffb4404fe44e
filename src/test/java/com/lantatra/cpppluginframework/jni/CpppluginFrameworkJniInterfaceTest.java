/*
 * Checks that CpppluginFrameworkJniInterface.encrypt changes its input and that decrypt restores
 * the original bytes, an empty array included.
 */
package com.lantatra.cpppluginframework.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpppluginFrameworkJniInterfaceTest {
    @Test
    public void decryptTurnsEncryptedBytesBack() {
        byte[] text = "secret text".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = CpppluginFrameworkJniInterface.encrypt(text);
        // The encrypted bytes must differ from the plain text.
        assertFalse(Arrays.equals(text, encrypted));
        assertArrayEquals(text, CpppluginFrameworkJniInterface.decrypt(encrypted));
        // An empty input must come back empty after encrypting and decrypting.
        assertEquals(0, CpppluginFrameworkJniInterface.decrypt(CpppluginFrameworkJniInterface.encrypt(new byte[0])).length);
    }
}
