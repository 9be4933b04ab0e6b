/*
 * Holds one scale reading made of gross, tare and net weights. The Builder collects the three
 * parts in any order, and build is meant to follow a true isBuildable.
 */
package com.lorvirix.cortex.blegattsample

data class MarsdenScaleRead(val grossWeight: MarsdenWeight, val tareWeight: MarsdenWeight, val netWeight: MarsdenWeight) {
	class Builder {
		private var grossWeight: MarsdenWeight? = null
		private var netWeight: MarsdenWeight? = null
		private var tareWeight: MarsdenWeight? = null

		fun setGrossWeight(weight: MarsdenWeight): Builder {
			this.grossWeight = weight
			return this
		}

		fun setNetWeight(weight: MarsdenWeight): Builder {
			this.netWeight = weight
			return this
		}

		fun setTareWeight(weight: MarsdenWeight): Builder {
			this.tareWeight = weight
			return this
		}

		fun isBuildable(): Boolean {
			return grossWeight != null && tareWeight != null && netWeight != null
		}

		/**
		 * Throws NullPointerException if any of the three weights was never set.
		 */
		fun build(): MarsdenScaleRead {
			return MarsdenScaleRead(this.grossWeight!!, this.tareWeight!!, this.netWeight!!)
		}
	}
}
