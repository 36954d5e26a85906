/*
 * A stateless singleton callable that tells the AizoFindPhoneCallback it receives to stop finding.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.callback.AizoFindPhoneCallback

object AizoBtCommendStopFindPhone1 : Function1<AizoFindPhoneCallback, Unit> {
    override fun invoke(it: AizoFindPhoneCallback) {
        it.stopFind()
    }
}
