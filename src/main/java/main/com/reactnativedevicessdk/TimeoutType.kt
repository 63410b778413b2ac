/*
 * Timeout values per operation, with pair allowed 30_000, twice connect's 15_000.
 */
package main.com.reactnativedevicessdk

enum class TimeoutType(val timeout: Long) {
    connect(15_000),
    pair(30_000)
}
