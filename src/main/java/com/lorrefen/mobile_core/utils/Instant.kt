/*
 * Helpers that read the system clock as a kotlinx.datetime Instant, shift instants by fixed day
 * counts, and parse text into instants.
 */
package com.lorrefen.mobile_core.utils

import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.ExperimentalTime
import kotlinx.datetime.Instant
import kotlinx.datetime.toDeprecatedInstant

@OptIn(ExperimentalTime::class)
fun now(): Instant = Clock.System.now().toDeprecatedInstant()
@OptIn(ExperimentalTime::class)
fun yesterday(): Instant =
    Clock.System.now().toDeprecatedInstant().minus(1.days)
@OptIn(ExperimentalTime::class)
fun Instant.inOneYear(): Instant =
    this.plus(365.days)

@JvmName("instantToString")
fun Instant.toString(): String = this.toString()
/**
 * Malformed text makes Instant.parse throw instead of returning null.
 */
fun String.toInstant(): Instant = Instant.parse(this)
