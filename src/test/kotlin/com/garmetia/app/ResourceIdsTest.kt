/*
 * Checks, through reflection over every nested class of R, that each int field's id resolves in
 * the built resource table to the same type and entry name, and that every string id loads. Three
 * fixed lookups then check a plain string, a string formatted with an argument, and a string from
 * the Compose library.
 */
package com.garmetia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Every id of the hand-kept R.java names the same resource in the APK that aapt built.
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test fun fixedIdsMatchResourceTable() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            // Only plain int fields hold single ids; fields of any other type are skipped.
            if (f.type != Int::class.javaPrimitiveType) continue
            val id = f.getInt(null)
            assertEquals("${type.simpleName}/${f.name}", "${res.getResourceTypeName(id)}/${res.getResourceEntryName(id)}")
            if (type.simpleName == "string") res.getString(id)
        }
        assertEquals("请先测试并保存连接", res.getString(R.string.backup_connection_required))
        assertEquals("电脑接收端返回 HTTP 503", res.getString(R.string.backup_http_failed, 503))
        assertEquals("Close navigation menu", res.getString(androidx.compose.ui.R.string.close_drawer))
    }
}
