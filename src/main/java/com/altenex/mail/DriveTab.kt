package com.altenex.mail

/**
 * The three sections of the drive screen: files, shared items and transfers.
 */
private enum class DriveTab { FILES, SHARED, TRANSFERS }
