/*
 * Checks the keys ApiSecretBuilder makes: a centre key is left unchanged by URL-encoding, is equal
 * from two builders for the same installation, and differs for another installation and from the
 * signature. The signature depends on the scope, and the builder made without a scope gives the
 * same signature as the General scope.
 */
package com.alralia.gestores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiSecretBuilderTest {

    @Test
    public void keysAreUrlSafeAndBoundToTheirInstallationAndScope() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ApiSecretBuilder centre = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, c);
        String key = centre.buildKey(100);
        assertEquals(key, URLEncoder.encode(key, "UTF-8"));
        assertEquals(key, new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, c).buildKey(100));
        assertNotEquals(key, centre.buildKey(101));
        assertNotEquals(key, centre.getSignature());
        assertNotEquals(centre.getSignature(), new ApiSecretBuilder(c).getSignature());
        assertEquals(new ApiSecretBuilder(ApiSecretBuilder.KeyScope.General, c).getSignature(), new ApiSecretBuilder(c).getSignature());
    }
}
