/*
 * Sets up the app process. It keeps a static reference to itself, creates the Datadog logger and
 * starts Koin with two singleton modules: one for the cloud API client bound to a fixed base URL,
 * one for the logger. Koin is stopped again in onTerminate.
 */
package com.dorritix.deviceagent

import android.app.Application
import com.datadog.android.log.Logger
import com.dorritix.logging.Logging
import com.dorritix.realwearcloudapi.DorriTixCloudApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class MainApplication : Application() {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MainApplication
            private set
    }

    var logger: Logger? = null

    val datadogLogger : Logger? get() {
        return logger
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        val apiModule = module {
            single {
                DorriTixCloudApi("https://device-cloud.example/api/v1/")
            }
        }

        logger = Logging.defaultDatadogLogger(applicationContext)

        val loggerModule = module {
            // Resolves to the Koin scope's logger
            single{
                // Koin builds a single lazily, so this reads the application's logger field, which
                // is assigned above before Koin starts.
                logger
            }
        }

        GlobalContext.startKoin {
            modules(apiModule, loggerModule)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        stopKoin()
    }

}
