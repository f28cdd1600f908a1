package us.obdetix

const val KB= 1024

const val MB = 1024 * KB

const val SECOND = 1000L

/**
 * Milliseconds, so HOUR = 60 × 60 × 1000 = 3,600,000.
 */
const val MINUTE = 60 * SECOND

const val HOUR = 60 * MINUTE
