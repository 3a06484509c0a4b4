// Stand-in for the host's FieldLayoutItemImpl, made through its Builder.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public class FieldLayoutItemImpl implements FieldLayoutItem {
    private final OrderableField orderableField;
    private final boolean required;

    private FieldLayoutItemImpl(OrderableField orderableField, boolean required) {
        this.orderableField = orderableField;
        this.required = required;
    }

    public OrderableField getOrderableField() {
        return orderableField;
    }

    public boolean isRequired() {
        return required;
    }

    public static class Builder {
        private OrderableField orderableField;
        private boolean required;

        public Builder() {
        }

        /**
         * Copies only the field and the required flag, while the host's Builder also carries the
         * description, hidden flag and renderer type.
         */
        public Builder(FieldLayoutItem item) {
            orderableField = item.getOrderableField();
            required = item.isRequired();
        }

        public Builder setOrderableField(OrderableField orderableField) {
            this.orderableField = orderableField;
            return this;
        }

        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public FieldLayoutItem build() {
            return new FieldLayoutItemImpl(orderableField, required);
        }
    }
}
