package coldfusion.tagext;

import jakarta.servlet.jsp.tagext.Tag;

/**
 * Stand-in for the request engine's base of tags that live inside another tag: when the page
 * sets its parent, the enclosing tag of the required class is found and handed to setAncestor.
 */
public abstract class ChildTag extends GenericTag {

    private final Class<?> ancestorClass;

    protected ChildTag(Class<?> ancestorClass) {
        this.ancestorClass = ancestorClass;
    }

    @Override
    public void setParent(Tag parent) {
        super.setParent(parent);
        Tag ancestor = findAncestorWithClass(this, ancestorClass);
        if (ancestor == null) {
            throw new IllegalStateException("This tag must be inside a " + ancestorClass.getSimpleName() + ".");
        }
        setAncestor(ancestor);
    }

    protected abstract void setAncestor(Tag ancestor);
}
