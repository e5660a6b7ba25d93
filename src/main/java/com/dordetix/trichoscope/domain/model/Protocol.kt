/*
 * Protocol record where only code is required; both problem labels and the bundle default to null,
 * and the three lists default to empty.
 */
package com.dordetix.trichoscope.domain.model

data class Protocol(
    val code: String,
    val mainProblem: ProblemLabel? = null,
    val secondaryProblem: ProblemLabel? = null,
    val indicators: List<ProtocolIndicator> = emptyList(),
    val steps: List<ProtocolStep> = emptyList(),
    val complementary: List<ProtocolStep> = emptyList(),
    val bundle: ProtocolBundle? = null,
)
