package com.apptimize;

import java.util.List;

class StyleCollector extends AcceptingVisitor {

    final List styles;
    final Rootset root;

    StyleCollector(Rootset root, List styles) {
        this.root = root;
        this.styles = styles;
    }

    @Override
    public boolean accept(MessageBuilder message) {
        message.collectStyles(styles);
        return true;
    }

    @Override
    public boolean accept(JsonRule rule) {
        styles.add(rule.toCriteria());
        return true;
    }
}
