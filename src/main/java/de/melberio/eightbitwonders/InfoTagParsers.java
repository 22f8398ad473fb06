/*
 * Registers handlers that read the text of title and homepage tags into the matching fields of the
 * reader's outer object.
 */
package de.melberio.eightbitwonders;

class InfoTagParsers extends ProgramInfo.TagHandlers {
  final ProgramInfo.Reader owner;

  InfoTagParsers(ProgramInfo.Reader owner) {
    this.owner = owner;
    put("title", (ProgramInfo.TagHandler) (parser) -> owner.outer.title = owner.outer.readText(parser));
    put("homepage", (ProgramInfo.TagHandler) (parser) -> owner.outer.homepage = owner.outer.readText(parser));
  }
}
