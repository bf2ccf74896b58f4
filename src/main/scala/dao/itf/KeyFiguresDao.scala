/*
 * Declares the key figures read, implemented by default by AnormKeyFiguresDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormKeyFiguresDao
import model.KeyFigure

@ImplementedBy(classOf[AnormKeyFiguresDao])
trait KeyFiguresDao {
  def getKeyFigures(): Seq[KeyFigure]
}
