package com.lordalin.crfpp

import java.io.FileReader

/**
 * Usage: Converter <labeled data file> <template file>
 * Prints one line per token: name, label and the generated features.
 */
object Converter {

  /**
   * Returns one feature list per token index, with features concatenated in template order.
   */
  def convert(sequence: LabeledSentence, features: Seq[FeatureFunction]): Seq[Seq[String]] = {
    (0 until sequence.size).map(index => features.flatMap(feature => feature.applyLabeled(sequence, index)))
  }

  def main(args: Array[String]) {
    // The first argument is the labeled data file and the second is the template file.
    val featureFile = new FileReader(args(0))
    val features = FileFormats.parseTemplateFile(new FileReader(args(1)))
    FileFormats.parseFeatureFile(featureFile) foreach {
      sentence =>
        // one empty line after each sentence
        convert(sentence, features).zip(sentence) filter { null != _ } foreach {
          case (tokenFeatures, token) => println("%s %s %s".format(token.name, token.label, tokenFeatures.mkString(" ")))
        }
        println
    }
  }

}
