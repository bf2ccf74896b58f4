/*
 * buildDocument loads the model for a model name and station type, fills its bookmarks and
 * serialises the result to bytes. Those bytes are returned, and are also written to the result
 * file when ExportFileUtils gives one.
 */
package model.bookmark

import java.io.{ByteArrayOutputStream, FileInputStream, FileOutputStream}

import org.apache.poi.xwpf.usermodel.{XWPFDocument, XWPFParagraph}
import play.api.Environment
import util.ExportFileUtils

import scala.collection.JavaConverters._

/** Fills a Word model: each bookmark named as a key of the map gets the key's value written at its start. */
class WordBuilder {

  def buildDocument(mapOfBookmarks: MapOfBookmarks, model: String, outputFilename: String, stationType: String)
                   (implicit environment: Environment): Array[Byte] = {
    // A model that cannot be found gives an empty array, not an error.
    ExportFileUtils.getModelFile(model, stationType) match {
      case Some(modelFile) =>
        val modelStream = new FileInputStream(modelFile)
        // The input stream is closed once POI has parsed it, whether parsing succeeds or throws.
        val document = try new XWPFDocument(modelStream) finally modelStream.close()
        // document.getParagraphs gives body paragraphs only, so the paragraphs of each body
        // table's cells are gathered here as well.
        val cellParagraphs = document.getTables.asScala.flatMap(_.getRows.asScala).flatMap(_.getTableCells.asScala).flatMap(_.getParagraphs.asScala)
        (document.getParagraphs.asScala ++ cellParagraphs).foreach(fillBookmarks(_, mapOfBookmarks))
        val bos = new ByteArrayOutputStream()
        document.write(bos)
        document.close()
        val result = bos.toByteArray
        ExportFileUtils.getResultFile(outputFilename).foreach { file =>
          val fos = new FileOutputStream(file)
          try fos.write(result) finally fos.close()
        }
        result
      case _ => Array()
    }
  }

  private def fillBookmarks(paragraph: XWPFParagraph, mapOfBookmarks: MapOfBookmarks): Unit =
    // Only bookmarks whose name is a key of the map are filled. Each gets a new run holding the
    // value, which is first appended to the paragraph. The run is then moved to just after the
    // bookmark start, or to the end of the start's parent when the start is its last child.
    paragraph.getCTP.getBookmarkStartList.asScala.filter(b => mapOfBookmarks.bookmarks.contains(b.getName)).foreach { bookmark =>
      val run = paragraph.getCTP.addNewR()
      run.addNewT().setStringValue(mapOfBookmarks.get(bookmark.getName))
      val start = bookmark.getDomNode
      start.getParentNode.insertBefore(run.getDomNode, start.getNextSibling)
    }
}
