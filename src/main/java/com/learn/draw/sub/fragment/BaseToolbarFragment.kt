/*
 * Base fragment that adds toolbar wiring to the same inflater-and-createContentView pattern as
 * BaseFragment. After the view is created it runs onViewInit, and then, unless shouldShowToolbar
 * returns false, it finds the tool_bar view. It calls onToolbarSetup, installs the toolbar as the
 * host's support action bar with the home/up button enabled, and passes it to a ToolbarListener.
 * The host must be an AppCompatActivity and, when no listener is set, also a ToolbarListener, or
 * the casts throw.
 */
package com.learn.draw.sub.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.my.fast.scan.R

abstract class BaseToolbarFragment : Fragment() {
    val viewCache = mutableMapOf<Int, View>()
    private var inflater: LayoutInflater? = null
    private var toolbar: Toolbar? = null
    private var listener: ToolbarListener? = null

    interface ToolbarListener {
        fun onToolbarReady(toolbar: Toolbar?)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Saved before createContentView so subclasses can inflate through getInflater during that
        // call.
        this.inflater = inflater
        return createContentView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onViewInit()
        if (shouldShowToolbar()) {
            setupToolbar(view)
        }
    }

    abstract fun createContentView(): View

    protected fun getInflater(): LayoutInflater? {
        return inflater
    }

    private fun setupToolbar(view: View?) {
        if (view == null) return
        // The cast throws if the layout has no tool_bar view or that view is not a Toolbar.
        toolbar = view.findViewById<View>(R.id.tool_bar) as Toolbar
        // Runs before setSupportActionBar, so a subclass can adjust the toolbar before the
        // activity builds its action bar from it.
        onToolbarSetup()
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setHomeButtonEnabled(true)
        // Falls back to the hosting activity when no listener was set
        if (listener != null) {
            listener!!.onToolbarReady(toolbar)
        } else {
            (activity as ToolbarListener).onToolbarReady(toolbar)
        }
    }

    /**
     * Subclasses override this to return false and skip setupToolbar entirely.
     */
    open fun shouldShowToolbar(): Boolean = true

    open fun onViewInit() {}
    open fun onToolbarSetup() {}

    open fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }


}
