/*
 * Groups internal compile-time string constants into two nested objects, Keys and Strings. Being
 * const, each value is inlined wherever it is used in the module.
 */
package us.obdetix.common

object Constants {
    object Keys {
        internal const val APP_INSTALL_ID = "appInstallId"
        internal const val APP_LAST_LOCATION_UPDATE_TIME = "lastLocationUpdateTime"
        internal const val FCM_NOTIFICATION_TOKEN = "fcmNotificationToken"
        internal const val FCM_TOKEN_READY = "fcmTokenReady"
        internal const val APP_LAST_RELOAD_TIME = "lastReloadTime"
        internal const val USER_NOTIFICATIONS_ENABLED = "userNotificationsEnabled"
    }

    object Strings {
        internal const val APP_NAME_USER_AGENT = "CONECTE"

        /**
         * Adjacent literals joined with + are folded at compile time, so this multi-part value
         * stays a valid const val.
         */
        internal const val TEST_USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) " +
                "AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1 IOS " +
                "CONECTE/1.0 Notifica ID=00000000-0000-0000-0000-000000000000 " +
                "CONECTE/1.0 Notifica NOT=99999999-9999-9999-9999-999999999992 " +
                "CONECTE_End_Flag_Notifica"
    }
}
