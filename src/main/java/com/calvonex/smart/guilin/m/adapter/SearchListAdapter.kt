package com.calvonex.smart.guilin.m.adapter

/** The search results: the same rows as the exhibition's exhibit list, on its own item layout. */
class SearchListAdapter(layoutResId: Int) : ExhibitListAdapter(layoutResId)
