// Stands in for zxing's IntentResult (com.google.zxing.integration.android): the text a scan
// returned, null when the scan was cancelled. Only the member QRApprovalScreen reads.
package com.google.zxing.integration.android

class IntentResult(val contents: String?)
