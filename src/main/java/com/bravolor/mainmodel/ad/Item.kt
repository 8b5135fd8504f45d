/*
 * Pairs a provider with whether build falls back to it last.
 */
package com.bravolor.mainmodel.ad

class Item(val adProvider: AdProvider, val default: Boolean = false)
