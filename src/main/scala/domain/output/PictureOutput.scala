/*
 * Holds a picture's URL and name, with a JSON writer derived from both fields.
 */
package domain.output

import ai.x.play.json.Jsonx
import play.api.libs.json.Writes

case class PictureOutput(url: String, name: String)

object PictureOutput {
  implicit val pictureOutputWrites: Writes[PictureOutput] = Jsonx.formatCaseClass[PictureOutput]
}
