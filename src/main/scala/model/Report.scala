/*
 * Immutable record of a report; every field except id is optional, and publicationDate defaults to
 * None.
 */
package model

import org.joda.time.DateTime

case class Report(
                  id: Double,
                  title: Option[String],
                  content: Option[String],
                  author: Option[String],
                  publicationDate: Option[DateTime] = None
                   ) {
}
