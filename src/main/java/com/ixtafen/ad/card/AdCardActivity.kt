/*
 * Shows the cards IxtafenAdCard has already loaded in a vertical RecyclerView and routes each item
 * click back to IxtafenAdCard, which tracks it and opens the card's link.
 */
package com.ixtafen.ad.card

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.ad.card.list.CardAdapter
import com.ixtafen.ad.card.model.CardOptions

/** The card page: the house ad cards in a list; "Go" opens the card's link. */
class AdCardActivity : Activity() {
    private var adapter: CardAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Takes the cards as they are at creation; an empty list if none were loaded.
        val cardAdapter = CardAdapter(IxtafenAdCard.shownCards(), CardOptions())
        cardAdapter.setOnItemClickListener { _, card, _ -> IxtafenAdCard.onCardClick(this, card) }
        adapter = cardAdapter
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@AdCardActivity)
            this.adapter = cardAdapter
        })
    }

    override fun onDestroy() {
        adapter?.release()
        super.onDestroy()
    }
}
