package com.apptimize;

import java.util.List;

class StyleCollector extends AcceptingVisitor {

    final List styles;
    final Rootset parser;

    StyleCollector(Rootset _parser, List _styles) {
        parser = _parser;
        styles = _styles;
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
