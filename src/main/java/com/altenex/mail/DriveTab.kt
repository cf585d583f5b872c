/*
 * The three tabs of the drive screen: files, shared and transfers.
 */
package com.altenex.mail

internal enum class DriveTab { FILES, SHARED, TRANSFERS }
