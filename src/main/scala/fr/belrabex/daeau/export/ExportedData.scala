package fr.belrabex.daeau.export

/**
 * One cell of a csv or xlsx export: its text, its Excel number format (e.g. "0.00"), its cell type
 * ("string", "number", "date"...) and its colour. Callers give the type positionally or as
 * formatType, and the writers read it as cellType.
 */
case class ExportedData(value: Option[String],
                        format: Option[String] = None,
                        formatType: Option[String] = None,
                        color: Option[String] = None) {

  def this(value: String) = this(Some(value))

  def cellType: Option[String] = formatType
}
