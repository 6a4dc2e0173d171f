/*
 * Shows a flat grid of editions, one row each, all with the PRODUCT view type. Each row's cover
 * load and caption are deferred with View.post, and that pending work is dropped on rebind or
 * recycle so a reused row does not show an earlier edition. Tapping a cover emits that edition's
 * productTag into productTappedFlow through a coroutine in scope.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsSpringboardAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editions: List<Edition>,
    private val springboardConfig: SpringboardConfig,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<EditionsSpringboardAdapter.SpringboardItemHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This flow has no replay or buffer, so tags emitted while nothing collects productTappedFlow
     * are dropped.
     */
    internal val mutableProductTappedFlow: MutableSharedFlow<String> = MutableSharedFlow()
    val productTappedFlow: SharedFlow<String> = mutableProductTappedFlow.asSharedFlow()

    override fun getItemViewType(position: Int): Int = EditionsSpringboardFragmentViewType.PRODUCT.ordinal

    override fun getItemCount(): Int = editions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpringboardItemHolder {
        val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
        return SpringboardItemHolder(binding, scope)
    }

    override fun onBindViewHolder(holder: SpringboardItemHolder, position: Int) {
        holder.bindEdition(editions[position])
    }

    override fun onViewRecycled(holder: SpringboardItemHolder) {
        super.onViewRecycled(holder)
        // Runs after super. It clears the pending bind, the cover load and the image before the
        // row is reused.
        holder.recycle()
    }

    inner class SpringboardItemHolder(
        private val binding: MRecyclerGridItemIssueBinding,
        private val scope: CoroutineScope,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Handle returned by configureCover for the current cover load; it is canceled before the
         * next bind and on recycle.
         */
        private var loadCoverCancelable: Cancelable? = null
        /**
         * The Runnable posted by the latest bind. It is kept so it can be removed if the row is
         * rebound or recycled before it runs.
         */
        private var pendingBind: Runnable? = null

        fun bindEdition(edition: Edition) {
            // Remove an earlier bind still queued on the view and cancel its cover load. Otherwise
            // a quick rebind could paint the older edition after the newer one.
            pendingBind?.let { binding.root.removeCallbacks(it) }
            loadCoverCancelable?.cancel()
            // This runs later on the view's message queue and only uses the edition captured by
            // this call.
            val bindWork = Runnable {
                loadCoverCancelable = configureCover(edition, binding, coverProvider)
                // The caption is picked by config: product name, edition title, or no info area at
                // all.
                when (springboardConfig.issueTitle) {
                    SpringboardConfig.IssueTitle.PRODUCT -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.productName
                    }
                    SpringboardConfig.IssueTitle.TITLE -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.title
                    }
                    SpringboardConfig.IssueTitle.NONE -> {
                        // Hiding here is undone in recycle, so the next bind starts with the info
                        // area visible.
                        binding.mInfoArea.visibility = View.GONE
                    }
                }
                // The caption text or visibility may have changed the row height, so layout is
                // requested again.
                binding.root.requestLayout()
            }
            pendingBind = bindWork
            binding.root.post(bindWork)
            // The listener is set right away, not in the posted work, so taps work before the
            // deferred bind runs. It replaces the previous listener, so the tag always belongs to
            // the current edition.
            binding.mImage.setOnClickListener {
                scope.launch {
                    mutableProductTappedFlow.emit(edition.productTag)
                }
            }
        }

        fun recycle() {
            pendingBind?.let { binding.root.removeCallbacks(it) }
            pendingBind = null
            loadCoverCancelable?.cancel()
            // Clearing the bitmap keeps a reused row from briefly showing the old cover.
            binding.mImage.setImageBitmap(null)
            binding.mInfoArea.visibility = View.VISIBLE
        }
    }
}
