/*
 * A no-argument function with three branches picked by id: 0 runs StandaloneApp.runAppTask, 1
 * refreshes a ScrollableAreaNode's overscroll state, and any other id calls a BrazePushReceiver
 * companion method with the captured NotificationManagerCompat.
 */
package fi.selbenix.maggio.library

import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.AndroidEdgeEffectOverscrollFactory
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.ScrollableAreaNode
import androidx.compose.ui.node.currentValueOf
import androidx.core.app.NotificationManagerCompat

import com.braze.push.BrazePushReceiver

public class `StandaloneApp$$ExternalSyntheticLambda24`(public val captured: Any?, public val id: Int) : Function0<Any?> {
    public override fun invoke(): Any? {
        when (id) {
            0 -> return StandaloneApp.runAppTask(captured as StandaloneApp)
            1 -> {
                val node = captured as ScrollableAreaNode
                // Null passes this cast and means no factory is set, while a factory of another
                // type throws ClassCastException.
                val factory = node.currentValueOf(LocalOverscrollFactory) as AndroidEdgeEffectOverscrollFactory?
                node.localOverscrollFactory = factory
                // The effect is rebuilt from the factory's context, density, glow colour and draw
                // padding, or cleared when there is no factory, so the two fields always match.
                node.localOverscrollFactoryCreatedOverscrollEffect = if (factory != null)
                    AndroidEdgeEffectOverscrollEffect(factory.context, factory.density, factory.glowColor, factory.glowDrawPadding)
                else null
                return Unit
            }
            else -> return BrazePushReceiver.Companion.`$r8$lambda$387Egu_7fWib2zGiX_TcRu49W9A`(captured as NotificationManagerCompat)
        }
    }
}
