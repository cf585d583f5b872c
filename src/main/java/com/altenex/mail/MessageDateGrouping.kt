/*
 * Lets Kotlin's Grouping aggregate inbox messages, keyed by dateGroup of each message's date.
 */
package com.altenex.mail

/** 按日期分组收件箱邮件。 */
internal class MessageDateGrouping(private val source: Iterable<InboxMessage>) : Grouping<InboxMessage, Any> {
    override fun sourceIterator(): Iterator<InboxMessage> = source.iterator()

    override fun keyOf(element: InboxMessage): Any = dateGroup(element.date)
}
