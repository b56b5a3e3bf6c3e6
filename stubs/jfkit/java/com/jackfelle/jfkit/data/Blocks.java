// Stand-in for the outside library com.jackfelle.jfkit (callback types and completions), written from the app's call sites.
package com.jackfelle.jfkit.data;

import com.jackfelle.jfkit.core.operations.OperationQueue;

/**
 * Callback interfaces and the two completion objects (with and without a result value).
 */
public final class Blocks {

    private Blocks() {
    }

    // =================================================================
    // Callback interfaces
    // =================================================================

    /** The general no-argument callback. */
    public interface Block {
        void execute();
    }

    /** Same shape as Block; usable wherever a Block is expected. */
    public interface Action extends Block {
    }

    public interface BlockWithBoolean {
        void execute(boolean value);
    }

    public interface BlockWithObject<T> {
        void execute(T object);
    }

    /** Like BlockWithObject, but the object may be null. */
    public interface BlockWithOptionalObject<T> {
        void execute(T object);
    }

    /** Gets a (possibly null or empty) array of objects. */
    public interface BlockWithOptionalArray<T> {
        @SuppressWarnings("unchecked")
        void execute(T... objects);
    }

    /** Result-or-error callback: (succeeded, result, error). */
    public interface CompletionBlock<T> {
        void execute(boolean succeeded, T result, Throwable error);
    }

    /** Success-or-error callback without a value: (succeeded, error). */
    public interface SimpleCompletionBlock {
        void execute(boolean succeeded, Error error);
    }

    public interface SuccessBlock<T> {
        void execute(T result);
    }

    /**
     * Failure callback. Any other throwable given to it reaches {@link #execute(Error)} wrapped in
     * an Error (the throwable becomes the cause).
     */
    public interface FailureBlock {
        void execute(Error error);

        default void execute(Throwable error) {
            execute(Error.wrap(error));
        }
    }

    /** A FailureBlock under another name. */
    public interface ErrorBlock extends FailureBlock {
    }

    // =================================================================
    // Completions
    // =================================================================

    /**
     * Reports either a result (success block) or an error (failure block); the optional finally
     * block runs after either of them.
     */
    public static class Completion<T> {

        private final CompletionBlock<T> _completionBlock;
        private final FailureBlock _failureBlock;
        private final Block _finallyBlock;
        private final SuccessBlock<T> _successBlock;

        public Completion(CompletionBlock<T> completionBlock) {
            this(null, null, null, completionBlock);
        }

        public Completion(FailureBlock failureBlock) {
            this(null, failureBlock, null, null);
        }

        public Completion(SuccessBlock<T> successBlock) {
            this(successBlock, null, null, null);
        }

        public Completion(SuccessBlock<T> successBlock, FailureBlock failureBlock) {
            this(successBlock, failureBlock, null, null);
        }

        public Completion(SuccessBlock<T> successBlock, FailureBlock failureBlock, Block finallyBlock) {
            this(successBlock, failureBlock, finallyBlock, null);
        }

        private Completion(SuccessBlock<T> successBlock, FailureBlock failureBlock, Block finallyBlock, CompletionBlock<T> completionBlock) {
            _completionBlock = completionBlock;
            _failureBlock = failureBlock;
            _finallyBlock = finallyBlock;
            _successBlock = successBlock;
        }

        public void executeWithError(Throwable error) {
            try {
                if (_failureBlock != null) {
                    _failureBlock.execute(Error.wrap(error));
                }
                if (_completionBlock != null) {
                    _completionBlock.execute(false, null, error);
                }
            } finally {
                executeBlock(_finallyBlock);
            }
        }

        /** With async true, the error is delivered later on the background queue, never inline. */
        public void executeWithError(Throwable error, boolean async) {
            if (async) {
                executeWithError(error, OperationQueue.getBackgroundQueue());
            } else {
                executeWithError(error);
            }
        }

        public void executeWithError(Throwable error, OperationQueue queue) {
            queue.addOperation(() -> executeWithError(error));
        }

        public void executeWithResult(T result) {
            try {
                if (_successBlock != null) {
                    _successBlock.execute(result);
                }
                if (_completionBlock != null) {
                    _completionBlock.execute(true, result, null);
                }
            } finally {
                executeBlock(_finallyBlock);
            }
        }
    }

    /**
     * Reports success without a value (success block) or an error (failure block); the optional
     * finally block runs after either of them.
     */
    public static class SimpleCompletion {

        private final SimpleCompletionBlock _completionBlock;
        private final FailureBlock _failureBlock;
        private final Block _finallyBlock;
        private final Block _successBlock;

        public SimpleCompletion(Block successBlock) {
            this(successBlock, null, null, null);
        }

        public SimpleCompletion(FailureBlock failureBlock) {
            this(null, failureBlock, null, null);
        }

        public SimpleCompletion(Block successBlock, FailureBlock failureBlock) {
            this(successBlock, failureBlock, null, null);
        }

        public SimpleCompletion(Block successBlock, FailureBlock failureBlock, Block finallyBlock) {
            this(successBlock, failureBlock, finallyBlock, null);
        }

        public SimpleCompletion(SimpleCompletionBlock completionBlock) {
            this(null, null, null, completionBlock);
        }

        private SimpleCompletion(Block successBlock, FailureBlock failureBlock, Block finallyBlock, SimpleCompletionBlock completionBlock) {
            _completionBlock = completionBlock;
            _failureBlock = failureBlock;
            _finallyBlock = finallyBlock;
            _successBlock = successBlock;
        }

        public void execute() {
            try {
                executeBlock(_successBlock);
                if (_completionBlock != null) {
                    _completionBlock.execute(true, null);
                }
            } finally {
                executeBlock(_finallyBlock);
            }
        }

        /** With async true, success is delivered later on the background queue, never inline. */
        public void execute(boolean async) {
            if (async) {
                execute(OperationQueue.getBackgroundQueue());
            } else {
                execute();
            }
        }

        public void execute(OperationQueue queue) {
            queue.addOperation(() -> execute());
        }

        public void executeWithError(Throwable error) {
            try {
                Error wrappedError = Error.wrap(error);
                if (_failureBlock != null) {
                    _failureBlock.execute(wrappedError);
                }
                if (_completionBlock != null) {
                    _completionBlock.execute(false, wrappedError);
                }
            } finally {
                executeBlock(_finallyBlock);
            }
        }

        public void executeWithError(Throwable error, boolean async) {
            if (async) {
                executeWithError(error, OperationQueue.getBackgroundQueue());
            } else {
                executeWithError(error);
            }
        }

        public void executeWithError(Throwable error, OperationQueue queue) {
            queue.addOperation(() -> executeWithError(error));
        }
    }

    // =================================================================
    // Null-safe helpers
    // =================================================================

    public static void executeBlock(Block block) {
        if (block != null) {
            block.execute();
        }
    }

    /** Runs the block as an operation on the given queue. */
    public static void executeBlock(Block block, OperationQueue queue) {
        if (block != null) {
            queue.addOperation(block);
        }
    }

    public static <T> void executeCompletion(Completion<T> completion, T result) {
        if (completion != null) {
            completion.executeWithResult(result);
        }
    }

    public static void executeCompletion(Completion<?> completion, Throwable error) {
        if (completion != null) {
            completion.executeWithError(error);
        }
    }

    public static void executeCompletion(Completion<?> completion, Throwable error, boolean async) {
        if (completion != null) {
            completion.executeWithError(error, async);
        }
    }

    public static void executeCompletion(SimpleCompletion completion, Throwable error, boolean async) {
        if (completion != null) {
            completion.executeWithError(error, async);
        }
    }

    public static void executeFailureBlock(FailureBlock failureBlock, Throwable error) {
        if (failureBlock != null) {
            failureBlock.execute(error);
        }
    }

    /** A SimpleCompletion reporting to the block: (true, null) on success, (false, error) on failure. */
    public static SimpleCompletion wrapCompletionBlock(SimpleCompletionBlock block) {
        return new SimpleCompletion((succeeded, error) -> {
            if (block != null) {
                block.execute(succeeded, error);
            }
        });
    }

    /** A FailureBlock that only runs the block, whatever the error. */
    public static FailureBlock wrapInFailureBlock(Block block) {
        return error -> executeBlock(block);
    }
}
