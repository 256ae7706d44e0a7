/*
 * Base fragment extending SupportFragment; it adds no members.
 */
package com.calvonex.smart.guilin.m.base

import me.yokeyword.fragmentation.SupportFragment

abstract class BaseFragment : SupportFragment()
