/*
 * Registers handlers that read the text of image and document tags into the matching fields of the
 * reader's outer object.
 */
package de.melberio.eightbitwonders;

class MediaTagParsers extends ProgramInfo.TagHandlers {
  final ProgramInfo.Reader owner;

  MediaTagParsers(ProgramInfo.Reader owner) {
    this.owner = owner;
    put("image", (ProgramInfo.TagHandler) (parser) -> owner.outer.image = owner.outer.readText(parser));
    put("document", (ProgramInfo.TagHandler) (parser) -> owner.outer.document = owner.outer.readText(parser));
  }
}
