/*
 * Passes each Comment and character-data operation straight to the wrapped node, with no caching,
 * so reads and edits act on the underlying comment text.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WrappedComment extends WrappedNode implements Comment {

    public WrappedComment(Document ownerDocument, Node newParent, Node actualNode) {
        super(ownerDocument, newParent, actualNode);
    }

    @Override
    public void appendData(String arg) throws DOMException {
        // Offsets and counts are checked by the underlying comment, which throws DOMException when
        // they are out of range.
        getActualComment().appendData(arg);
    }

    @Override
    public void deleteData(int offset, int count) throws DOMException {
        getActualComment().deleteData(offset, count);
    }

    @Override
    public String getData() throws DOMException {
        return getActualComment().getData();
    }

    @Override
    public void insertData(int offset, String arg) throws DOMException {
        getActualComment().insertData(offset, arg);
    }

    @Override
    public void replaceData(int offset, int count, String arg) throws DOMException {
        getActualComment().replaceData(offset, count, arg);
    }

    @Override
    public void setData(String data) throws DOMException {
        getActualComment().setData(data);
    }

    @Override
    public String substringData(int offset, int count) throws DOMException {
        return getActualComment().substringData(offset, count);
    }

    /**
     * Casts the wrapped node; if it is not a Comment, the first call here throws
     * ClassCastException.
     */
    public Comment getActualComment() {
        return (Comment) getActualNode();
    }

}
