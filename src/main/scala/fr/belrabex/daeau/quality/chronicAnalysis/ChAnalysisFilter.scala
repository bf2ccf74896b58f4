/*
 * Holds an immutable set of filter criteria in which every field is optional, with the start and
 * end dates held as Joda DateTime values.
 */
package fr.belrabex.daeau.quality.chronicAnalysis

import org.joda.time.DateTime

/**
 * Every field defaults to None, so a caller names only the criteria it sets, and copy derives a
 * changed filter while keeping every other field.
 */
case class ChAnalysisFilter(
  stations: Option[Seq[Int]] = None,
  operations: Option[Seq[Int]] = None,
  support: Option[String] = None,
  parameters: Option[Seq[String]] = None,
  threshold: Option[Int] = None,
  unit: Option[String] = None,
  method: Option[String] = None,
  producer: Option[Int] = None,
  laboratory: Option[Int] = None,
  quantificationControl: Option[Boolean] = None,
  network: Option[String] = None,
  status: Option[String] = None,
  qualification: Option[String] = None,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None,
  point: Option[String] = None,
  groupCode: Option[Int] = None,
  lightMode: Option[Boolean] = None,
  colors2Class: Option[Seq[String]] = None,
  colors3Class: Option[Seq[String]] = None,
  colors4Class: Option[Seq[String]] = None,
  colors5Class: Option[Seq[String]] = None
)
