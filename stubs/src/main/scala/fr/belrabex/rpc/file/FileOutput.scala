// Stands in for the maker's shared RPC library (fr.belrabex.rpc): only the members the code calls.
package fr.belrabex.rpc.file

import play.api.libs.json.{Json, OFormat}

/**
 * A file as the file service describes it: its name, the URL it is served at, and the time of its
 * last change in milliseconds since 1970.
 */
case class FileOutput(name: String, url: String, updateDate: Long)

object FileOutput {
  implicit val format: OFormat[FileOutput] = Json.format[FileOutput]
}
