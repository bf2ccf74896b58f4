// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): routing keys of MailRouting, one per name the code uses.
package fr.belrabex.rabbitmq.api.constant

object MailRouting {
  final val MAIL_SEND = "MAIL_SEND"
}
