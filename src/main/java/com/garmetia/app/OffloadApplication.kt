/*
 * Holds app-wide singletons, each built lazily on first access, so every caller shares one
 * instance of each.
 */
package com.garmetia.app

import android.app.Application
import com.garmetia.app.core.ConnectionRepository
import com.garmetia.app.core.TransferRepository
import com.garmetia.app.core.TransferRuntime
import com.garmetia.app.core.TransferStore

class OffloadApplication : Application() {
    val repository: TransferRepository by lazy { TransferRepository(TransferStore(this)) }
    /**
     * Reading runtime first also builds repository, because this initializer reads that property.
     */
    val runtime: TransferRuntime by lazy { TransferRuntime(this, repository) }
    val connections: ConnectionRepository by lazy { ConnectionRepository(this) }
}
