/*
 * Base fragment that keeps the inflater from onCreateView so subclasses can build their layout in
 * the parameterless createContentView. Once the view exists, it runs onViewInit and then
 * initViews. viewCache is a public map that is emptied whenever the view is destroyed.
 */
package com.learn.draw.sub.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    val viewCache = mutableMapOf<Int, View>()
    private var inflater: LayoutInflater? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stored before createContentView runs, because subclasses read it through getInflater
        // inside that call. It stays null until onCreateView is first called.
        this.inflater = inflater
        return createContentView()
    }

    abstract fun createContentView(): View

    protected fun getInflater(): LayoutInflater? {
        return inflater
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onViewInit()
        initViews(view)
    }

    open fun onViewInit() {

    }

    open fun initViews(view: View) {

    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }


}
