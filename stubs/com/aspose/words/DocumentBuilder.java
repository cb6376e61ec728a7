// Stand-in for com.aspose.words.DocumentBuilder (Aspose.Words, commercial, not served): edits a document at a cursor.
package com.aspose.words;

import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

/** The documents here have one section; the cursor starts in it and moves to its footer. */
public class DocumentBuilder
{
	private final Document document;
	/** the paragraph the cursor is in, or null while it is in the body */
	private CTP paragraph;

	public DocumentBuilder(Document document)
	{
		this.document = document;
	}

	public PageSetup getPageSetup()
	{
		return new PageSetup(document.section());
	}

	/** Moves to the start of the section (only section 0 exists). */
	public void moveToSection(int index)
	{
		// Aspose documents can have many sections; here any index but 0 throws.
		if (index != 0)
			throw new IndexOutOfBoundsException("The document has one section, not " + (index + 1));
		paragraph = null;
	}

	/** Moves to the end of the footer of all pages (HeaderFooterType.FOOTER_PRIMARY), making one if needed. */
	public void moveToHeaderFooter(int headerFooterType)
	{
		// Aspose accepts every HeaderFooterType; this stub takes only FOOTER_PRIMARY.
		if (headerFooterType != HeaderFooterType.FOOTER_PRIMARY)
			throw new IllegalArgumentException("Unknown header/footer type " + headerFooterType);
		XWPFFooter footer = document.footer();
		paragraph = (footer.getParagraphs().isEmpty() ? footer.createParagraph()
				: footer.getParagraphs().get(footer.getParagraphs().size() - 1)).getCTP();
	}

	public ParagraphFormat getParagraphFormat()
	{
		return new ParagraphFormat(current());
	}

	public void write(String text)
	{
		text(current().addNewR(), text);
	}

	/** Inserts a field with that code (e.g. "PAGE", the page number) showing value until it is updated. */
	public void insertField(String code, String value)
	{
		// Aspose returns the inserted Field; this stub returns nothing and writes a simple field.
		CTSimpleField field = current().addNewFldSimple();
		field.setInstr(code);
		text(field.addNewR(), value);
	}

	private CTP current()
	{
		if (paragraph == null)
			paragraph = document.firstParagraph();
		return paragraph;
	}

	private static void text(CTR run, String text)
	{
		CTText t = run.addNewT();
		t.setStringValue(text);
		t.setSpace(SpaceAttribute.Space.PRESERVE);
	}
}
