package com.lordalin.crfpp

import scala.util.{Try, Success, Failure}

final case class BigramFeatureFunction(
  format: String, templates: Seq[Template]
) extends FeatureFunction(format, templates) {
  override def applyLabeled(sentence: LabeledSentence, index: Int): Option[String] = {
    for (fn <- apply(sentence, index)) yield {
      val currentLabel = sentence(index).label
      val previousLabel =
        // The first token has no predecessor, so a fixed marker stands in and a bigram feature is
        // still produced at index 0.
        if (index > 0) sentence(index - 1).label else BigramFeatureFunction.NoPreviousToken
      fn(previousLabel)(currentLabel)
    }
  }

  def apply(sentence: Sentence, index: Int): Option[Label => Label => String] = {
    joinOptions(templates.map(_.apply(sentence, index))).map { features =>
      val featureValue = format.format(features:_*)
      // Curried so the previous and current labels can be supplied separately from the sentence
      // features.
      previousLabel => { currentLabel =>
        f"fv={$featureValue},pl={$previousLabel},cl={$currentLabel}"
      }
    }
  }
}

object BigramFeatureFunction {
  private val NoPreviousToken = "NO_PREVIOUS_TOKEN"
}

/*
 * A token whose label is known. Can come from a training set.
 */
final case class LabeledToken(features: Seq[String], label: Label) extends Token {
  // name reads features.head, so an empty token is rejected here.
  require(features.size > 0, "token should have a nonzero number of features")
  def name: String = features.head
  def toUnlabeled: UnlabeledToken = UnlabeledToken(features)
}

// Corresponds to the template that looks like: %x[-2,1]
// The value is the offset relative to the current position
// and the column in the input
final case class Template(offset: Int, featureIndex: Int) {
  def apply(sentence: Sentence, index: Int): Option[String] = {
    // At index 1, offset -2 gives -1, which is out of bounds.
    val targetIndex = index + offset
    // if we go out of bounds, do not use (returns None)
    if (targetIndex >= 0 && targetIndex < sentence.size) {
      // A featureIndex past the token's columns throws instead of returning None.
      Some(sentence(targetIndex).features(featureIndex))
    } else {
      None
    }
  }
}

final case class UnigramFeatureFunction(
  format: String, templates: Seq[Template]
) extends FeatureFunction(format, templates) {
  override def applyLabeled(sentence: LabeledSentence, index: Int): Option[String] = {
    apply(sentence, index).map { _(sentence(index).label) }
  }

  def apply(sentence: Sentence, index: Int): Option[Label => String] = {
    joinOptions(templates.map(_.apply(sentence, index))).map { features =>
      val featureValue = format.format(features:_*)
      label =>
        f"fv={$featureValue},cl={$label}"
    }
  }
}

/*
 * A token whose label is not known.
 */
final case class UnlabeledToken(features: Seq[String]) extends Token {
  require(features.size > 0, "token should have a nonzero number of features")
  def name: String = features.head
}

sealed trait Token {
  def features: Seq[String]
  def name: String
}

object FeatureFunction {
  // TODO respect escaping of \%x
  private[this] val TemplateRegex = """%x\[(-?\d+),(\d+)\]""".r
  // Parse a template string. Example strings:
  // U02:%x[-2,0]/%x[-1,0]
  // B
  def parse(featureString: String): Try[FeatureFunction] = {
    // TODO add support for macros
    val constructor: Try[(String, Seq[Template]) => FeatureFunction] =
      // Only the first character picks the kind. A bare "B" gives format "B" and no templates.
      featureString.headOption match {
      case Some('U') => Success(UnigramFeatureFunction.apply)
      case Some('B') => Success(BigramFeatureFunction.apply)
      case _         => Failure(new Exception("First character of feature string is not 'U' or 'B'"))
    }
    // Each template becomes "%s" and the rest stays, so "U02:%x[-2,0]/%x[-1,0]" gives format
    // "U02:%s/%s" with templates (-2,0) and (-1,0), filled in that order later.
    val format = TemplateRegex.replaceAllIn(featureString, "%s")
    val templates = for (TemplateRegex(offset, featureIndex) <- TemplateRegex.findAllIn(featureString))
      yield Template(offset.toInt, featureIndex.toInt)
    constructor.map { _(format, templates.toSeq) }
  }
}

sealed abstract class FeatureFunction(
  format: String, templates: Seq[Template]
) {
  def applyLabeled(sentence: LabeledSentence, index: Int): Option[String]
}
