// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): routing keys of ReferencialRouting, one per name the code uses.
package fr.belrabex.rabbitmq.api.constant

object ReferencialRouting {
  final val CONTACT_READ = "CONTACT_READ"
  final val CONTRIBUTOR_ALL_READ = "CONTRIBUTOR_ALL_READ"
  final val HER_ALL_READ = "HER_ALL_READ"
  final val PARAMETER_ALL_READ = "PARAMETER_ALL_READ"
  final val PARAMETER_CALCULATE_ALL_READ = "PARAMETER_CALCULATE_ALL_READ"
  final val QUALIFICATION_ALL_READ = "QUALIFICATION_ALL_READ"
  final val STATUS_ALL_READ = "STATUS_ALL_READ"
  final val SUPPORT_ALL_READ = "SUPPORT_ALL_READ"
  final val UNIT_ALL_READ = "UNIT_ALL_READ"
  final val WATERSHED_ALL_READ = "WATERSHED_ALL_READ"
}
