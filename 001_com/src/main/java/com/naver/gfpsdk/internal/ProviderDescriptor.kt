/*
 * Describes one ad provider for inspection by pairing a provider type with its optional
 * configuration, deriving a version, the last error message and a status, and writing them to
 * JSON. The status is recomputed on every read by the nested resolver. The resolver first checks
 * whether the configuration is among AdProviderManager's active configurations, then checks its
 * initialization state. It falls back to a class lookup when there is no configuration or when
 * initialization is not supported. The lookup function is a replaceable var so tests can stub it.
 */
package com.naver.gfpsdk.internal

import androidx.annotation.VisibleForTesting
import com.naver.ads.inspector.JSONObjectSerializable
import com.naver.gfpsdk.mediation.ProviderConfiguration
import org.json.JSONObject

data class ProviderDescriptor @JvmOverloads internal constructor(
    val definition: AdProviderType,
    val configuration: ProviderConfiguration?
) : JSONObjectSerializable {
    /**
     * Computed once at construction: it is null with no configuration, and it falls back to the
     * fixed "8.16.0" string when the configuration reports no version.
     */
    val sdkVersion = configuration?.let { it.sdkVersion ?: "8.16.0" }
    /**
     * Custom getters are re-evaluated on each access, so toString and toJSONObject report the
     * current state, and two reads can differ.
     */
    val errorMessage get() = configuration?.getLastErrorMessage()
    val status get() = ProviderStatus.resolveStatus(definition, configuration)

    override fun toString(): String {
        return "${definition.friendlyName}:${sdkVersion} - ${status}"
    }

    override fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put(ProviderDescriptor.JsonKeys.DEFINITION_NAME, definition.name)
            put(ProviderDescriptor.JsonKeys.DEFINITION_FRIENDLY_NAME, definition.friendlyName)
            put(ProviderDescriptor.JsonKeys.DEFINITION_CLASS_NAME, definition.className)
            put(ProviderDescriptor.JsonKeys.STATUS, status.name)
            // With org.json, putting a null value removes the key, so errorMessage and version are
            // simply absent when null.
            put(ProviderDescriptor.JsonKeys.ERROR_MESSAGE, errorMessage)
            put(ProviderDescriptor.JsonKeys.VERSION, sdkVersion)
        }
    }

    enum class ProviderStatus {
        /** configuration is active and initialized */
        INITIALIZED,

        /** configuration is active but not initialized yet, or still initializing */
        NOT_INITIALIZED,

        /** configuration is not among the active provider configurations */
        BLOCKED,

        /** provider class is available and no initialization is tracked for it */
        INSTALLED,

        /** provider class cannot be found */
        NOT_INSTALLED;

        companion object StatusResolver {
            fun resolveStatus(
                definition: AdProviderType,
                configurationInstance: ProviderConfiguration?
            ): ProviderStatus {
                // Without a configuration the result depends only on class loading, so it can
                // never be BLOCKED or INITIALIZED.
                val config = configurationInstance ?: run {
                    return if (classAvailabilityCheck(definition.className)) INSTALLED else NOT_INSTALLED
                }

                // Membership is checked before initialization, so an inactive configuration
                // reports BLOCKED even if it finished initializing.
                if (!AdProviderManager.activeProviderConfigurations.contains(config)) {
                    return BLOCKED
                }

                return when (config.getCurrentInitializationStatus()) {
                    ProviderConfiguration.InitializationStatus.INITIALIZED -> INITIALIZED
                    ProviderConfiguration.InitializationStatus.NOT_INITIALIZE_YET -> NOT_INITIALIZED
                    ProviderConfiguration.InitializationStatus.INITIALIZING -> NOT_INITIALIZED

                    // Initialization is not supported for this provider,
                    // so check that the provider class is actually packaged in the app
                    ProviderConfiguration.InitializationStatus.NOT_SUPPORT_INITIALIZATION -> {
                        if (classAvailabilityCheck(definition.className)) INSTALLED else NOT_INSTALLED
                    }
                }
            }

            /**
             * Shared by every resolution in the process, so a replacement made in a test affects
             * all later status reads until it is restored.
             */
            @VisibleForTesting
            var classAvailabilityCheck: (String) -> Boolean = ::isClassAvailable

            /**
             * Class.forName also runs static initializers, and only ClassNotFoundException maps to
             * false, so other loading errors propagate.
             */
            private fun isClassAvailable(className: String): Boolean {
                return try {
                    Class.forName(className)
                    true
                } catch (e: ClassNotFoundException) {
                    false
                }
            }
        }
    }

    /**
     * Field names written by toJSONObject.
     */
    @VisibleForTesting
    internal object JsonKeys {
        const val DEFINITION_NAME = "definitionName"
        const val DEFINITION_FRIENDLY_NAME = "definitionFriendlyName"
        const val DEFINITION_CLASS_NAME = "definitionClassName"
        const val STATUS = "status"
        const val ERROR_MESSAGE = "errorMessage"
        const val VERSION = "version"
    }
}
