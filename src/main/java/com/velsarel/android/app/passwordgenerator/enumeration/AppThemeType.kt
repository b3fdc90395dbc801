/*
 * Two theme options, light and dark, with light declared first.
 */
package com.velsarel.android.app.passwordgenerator.enumeration

enum class AppThemeType {
    LIGHT, DARK
}
