/*
 * Serializable event whose whole payload is the single number num.
 */
package com.calvonex.smart.guilin.m.bean.event

import java.io.Serializable

data class AutoNumEvent(val num: Int) : Serializable
